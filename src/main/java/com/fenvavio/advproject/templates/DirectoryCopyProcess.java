package com.fenvavio.advproject.templates;

import com.fenvavio.advproject.Activator;
import com.fenvavio.advproject.common.CommonProjectUtils;
import com.fenvavio.utils.general.Utils;
import com.fenvavio.utils.general.WSBuildState;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Set;

import org.eclipse.cdt.core.templateengine.TemplateCore;
import org.eclipse.cdt.core.templateengine.TemplateInfo;
import org.eclipse.cdt.core.templateengine.process.ProcessArgument;
import org.eclipse.cdt.core.templateengine.process.ProcessFailureException;
import org.eclipse.cdt.core.templateengine.process.ProcessHelper;
import org.eclipse.cdt.core.templateengine.process.ProcessRunner;
import org.eclipse.cdt.core.templateengine.process.processes.Messages;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;

/**
 * System variables are expanded in the sourceDirectory argument, and a warning is written if it
 * is not a directory.
 */
public class DirectoryCopyProcess extends ProcessRunner {
    /**
     * Indexes into the top-level process arguments: project name 0, copy flag 1, source-dir type 2
     * (ARG_SOURCE_DIR_TYPE below), list of directory entries 3.
     */
    private static final int ARG_DIRECTORIES = 3;
    private static final int ARG_PROJECT = 0;
    private static final int ARG_COPYDIRS = 1;
    private static final int ARG_REPLACEABLE = 2;

    /**
     * Indexes into each directory entry: source directory 0, target directory 1, and
     * ARG_REPLACEABLE (2) for the per-entry replace flag.
     */
    private static final int ARG_SOURCEDIR = 0;
    private static final int ARG_TARGETDIR = 1;
    private static final int ARG_SOURCE_DIR_TYPE = 2;

    /**
     * Matched case-insensitively against the first ';' field of the source-dir type argument;
     * "true" and "vendor" both select the vendor directory.
     */
    private static final String USE_VENDOR_STRING1 = "true";
    private static final String USE_VENDOR_STRING2 = "vendor";
    private static final String USE_CHIP_STRING = "chip";

    /**
     * Copies a file, or a directory tree recursively, into the project under destDirPath.
     * destDirPath must end with a separator, because file names are appended to it directly.
     */
    private void dirCopy(TemplateCore tc, String processId, IProject project, boolean isReplaceable, File source,
            String destDirPath) throws ProcessFailureException {

        // Process the sub-directories
        if (source.isDirectory()) {
            // Children keep the tree shape by going under this directory's own last name segment.
            String subProjDir = destDirPath + File.separator + new Path(source.getAbsolutePath()).lastSegment();
            (new File(subProjDir)).mkdirs();
            String sourceList[] = source.list();
            for (int i = 0; i < sourceList.length; i++) {
                dirCopy(tc, processId, project, isReplaceable, new File(source.getAbsolutePath() + File.separator
                        + sourceList[i]), subProjDir + File.separator);
            }
            return;
        }

        URL sourceURL = null;
        try {
            try {
                sourceURL = Utils.toURL(source);
            } catch (MalformedURLException e) {
                // the source cannot be expressed as a URL, so it is skipped
                return;
            }

            // get input stream from source
            InputStream sourceStreamToBeUsed = null;

            // Replaceable files are read whole as text and have their macros expanded from the
            // template value store. Other files are copied byte for byte.
            if (isReplaceable) {
                // isReplaceable is true, so we expand the macros in the file before running it
                // Obtain data to be modified...
                String data;
                try {
                    data = ProcessHelper.readFromFile(sourceURL);
                } catch (IOException e) {
                    throw new ProcessFailureException(Messages.getString("AddFiles.3") + sourceURL); //$NON-NLS-1$
                }
                Set<String> keys = ProcessHelper.getReplaceKeys(data);
                data = ProcessHelper.getValueAfterExpandingMacros(data, keys, tc.getValueStore());
                // Encodes with the platform default charset.
                byte[] contents = data.getBytes();
                ByteArrayInputStream byteStream = new ByteArrayInputStream(contents);
                sourceStreamToBeUsed = byteStream;
            } else {
                // isReplaceable is false so we leave the macros as they are
                try {
                    sourceStreamToBeUsed = sourceURL.openStream();
                } catch (IOException e) {
                    throw new ProcessFailureException(getProcessMessage(processId, IStatus.ERROR, Messages.getString("AddFiles.4") + sourceURL)); //$NON-NLS-1$
                }
            }

            // Nothing is inserted between the two parts, e.g. "src/" + "main.c" gives
            // "src/main.c".
            IFile outputFile = project.getFile(destDirPath + new Path(sourceURL.getFile()).lastSegment());

            // use the output file to establish if the target directory for files needs to be created
            IPath parent = outputFile.getParent().getProjectRelativePath();
            IFolder folder = project.getFolder(parent);
            // IFile.create fails when the parent folder is missing, so the parent is created
            // first.
            if (!outputFile.getParent().exists()) {
                ProcessHelper.mkdirs(project, folder); // create folder if needed
            }

            // An existing file is overwritten only when the entry is replaceable. Otherwise the
            // whole process fails.
            if (outputFile.exists()) {
                if (isReplaceable) {
                    // isReplaceable is true, so we replace the file using the expanded stream
                    outputFile.setContents(sourceStreamToBeUsed, true, true, null);
                } else {
                    // an existing file that is not replaceable is an error
                    try {
                        sourceStreamToBeUsed.close();
                    } catch (IOException e) {
                        // the failure below is what is reported
                    }
                    throw new ProcessFailureException(Messages.getString("AddFiles.5")); //$NON-NLS-1$
                }
            } else {
                // copy the contents from input stream to the output file
                outputFile.create(sourceStreamToBeUsed, true, null);
                outputFile.refreshLocal(IResource.DEPTH_ONE, null);
            }

        } catch (CoreException ce) {
            throw new ProcessFailureException(Messages.getString("AddFiles.6") + ce.getMessage(), ce); //$NON-NLS-1$
        }
    }

    /**
     * Keeps everything up to and including the last '/', so "src/drivers" gives "src/" and
     * "src/drivers/" stays as is. Without a '/', one is appended: "src" gives "src/". An empty
     * path throws StringIndexOutOfBoundsException.
     */
    private String getDir(String path) {
        String ret = path;

        int pos = ret.lastIndexOf("/");

        if (pos != -1) {
            ret = ret.substring(0, pos + 1);
        }
        if (ret.charAt(ret.length() - 1) != '/') {
            ret += "/";
        }

        return ret;
    }

    /**
     * Returns null when nothing resolves and shouldFail is false, or when the path resolves to
     * something that is not a directory. When shouldFail is true, an unresolved path fails the
     * process.
     */
    private File getSourceDir(TemplateCore tc, String processId, String path, boolean shouldFail) throws ProcessFailureException {
        URL url = null;
        try {
            String sourceDir = path;

            // strip trailing characters until a matching directory is found
            while (url == null && sourceDir.length() > 0) {
                url = getTemplateDirectoryURLRelativeToTemplate(tc, sourceDir);
                // One character is dropped per try, so "libs" can resolve to a "lib" directory.
                // The first hit ends the search even if it is not a directory.
                sourceDir = sourceDir.substring(0, sourceDir.length() - 1);
            }

            if (url == null && shouldFail)
                throw new ProcessFailureException(
                        getProcessMessage(processId, IStatus.ERROR, Messages.getString("AddFiles.1") + path)); //$NON-NLS-1$
        } catch (IOException e) {
            if (shouldFail)
                throw new ProcessFailureException(Messages.getString("AddFiles.2") + path); //$NON-NLS-1$
        }

        if (url != null) {
            File sourceDirFile = new File(url.getFile());
            if (!sourceDirFile.isDirectory()) {
                Activator.getDefault().trace("Warning: sourceDir does not exist:" + url.getFile()); //$NON-NLS-1$
                return null;
            }
            return sourceDirFile;
        } else {
            return null;
        }
    }

    /**
     * Does nothing unless the copy flag parses as true. Autobuild stays off while copying and is
     * restored in finally.
     */
    public void process(TemplateCore tc, ProcessArgument[] args, String stringId, IProgressMonitor monitor)
            throws ProcessFailureException {

        String onlyMaybeCopy = args[ARG_COPYDIRS].getSimpleValue();
        if (!Boolean.parseBoolean(onlyMaybeCopy)) {
            return;
        }

        WSBuildState prevAutoBuild = new WSBuildState();
        boolean prevAutoBuildState = prevAutoBuild.setAutoBuild(false);

        try {
            File sysSourceDirFile = null;

            // Format is "type;pattern", e.g. "vendor;.*\\.c". A value of only ";" splits to an
            // empty array, leaving the defaults below.
            String[] sources = args[ARG_SOURCE_DIR_TYPE].getSimpleValue().split(";");
            String sSrcType = "false";
            String sFilePattern = null;

            if (sources.length > 0) {
                sSrcType = sources[0].trim();
            }

            if (sources.length > 1) {
                sFilePattern = sources[1].trim();
            }

            // do we look in the "chip" folder?
            if (USE_CHIP_STRING.equalsIgnoreCase(sSrcType)) {
                // shouldFail is false, so a missing chip or vendor directory falls back to each
                // entry's own source directory.
                sysSourceDirFile = getSourceDir(tc, stringId,
                        CommonProjectUtils.getProperty("chip"), false);
            } // should we look in the "vendor" folder?
            else if (USE_VENDOR_STRING1.equalsIgnoreCase(sSrcType) | USE_VENDOR_STRING2.equalsIgnoreCase(sSrcType)) {
                sysSourceDirFile = getSourceDir(tc, stringId,
                        CommonProjectUtils.getProperty("vendor"), false);
            }

            String sProjName = args[ARG_PROJECT].getSimpleValue();
            IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(sProjName);
            ProcessArgument[][] dirs = args[ARG_DIRECTORIES].getComplexArrayValue();

            // loop through the names of the directories to be copied
            for (int j = 0; j < dirs.length; j++) {

                ProcessArgument singleDirs[] = dirs[j];
                boolean isReplaceable = Boolean.parseBoolean(singleDirs[ARG_REPLACEABLE].getSimpleValue());

                // A resolved chip or vendor directory replaces the source of every entry.
                File sourceDirFile = sysSourceDirFile; // is vendor area files to be used?
                if (sourceDirFile == null) {
                    // shouldFail is true, so a missing entry source fails the whole process.
                    sourceDirFile = getSourceDir(tc, stringId, singleDirs[ARG_SOURCEDIR].getSimpleValue(), true);
                }
                if (sourceDirFile != null) {

                    String destDir = getDir(singleDirs[ARG_TARGETDIR].getSimpleValue());
                    
                    File[] dirList;

                    if(sFilePattern == null){
                        dirList = sourceDirFile.listFiles();
                    }
                    else{
                        // only names matching the pattern are copied
                        final String nameFilter = sFilePattern; 
                        dirList = sourceDirFile.listFiles(new FilenameFilter() {
                            public boolean accept(File dir, String name) {
                                // The whole name must match the regex: ".*\\.c" accepts "main.c"
                                // but "\\.c" accepts nothing. The filter applies only at this top
                                // level, including to subdirectory names. Copied subdirectories
                                // keep all their contents.
                                return name.matches(nameFilter);
                            }
                        });
                        
                    }
                    
                    // listFiles returns null when the path is not a readable directory.
                    if(dirList == null){
                        dirList = new File[0]; // create a dir list that is empty if listFiles() failed
                    }

                    for (int k = 0; k < dirList.length; k++) {
                        dirCopy(tc, stringId, project, isReplaceable, dirList[k], destDir); // copy each dir
                    }

                }
            }

            try {
                // Refreshes the whole project after all entries are copied.
                project.refreshLocal(IResource.DEPTH_INFINITE, null); // refresh the project
            } catch (CoreException e) {
                throw new ProcessFailureException(Messages.getString("AddFiles.7") + e.getMessage(), e); //$NON-NLS-1$
            }

        } catch (Exception e) {
            throw new ProcessFailureException(Messages.getString("AddFiles.7") + e.getMessage(), e); //$NON-NLS-1$
        } finally {
            // Restores the earlier autobuild state on success and on failure.
            prevAutoBuild.setAutoBuild(prevAutoBuildState);
        }

    }

    /**
     * Resolves a path relative to the template, or an absolute path after system variable
     * expansion, to a file URL; returns null if it cannot be found.
     */
    private URL getTemplateDirectoryURLRelativeToTemplate(TemplateCore templateCore, String relativePath)
            throws IOException {

        // A path that changes under system-variable expansion is taken as an absolute file path.
        // Otherwise it is resolved inside the bundle that holds the template.
        URL url = null;

        String sysRelativePath = Utils.replaceSystemVariables(relativePath);

        if (sysRelativePath.equals(relativePath)) { // don't process system absolute paths as relative

            // Create the path of a potential template.xml file relativePath in the output
            TemplateInfo ti = templateCore.getTemplateInfo();
            String templatePath = ti.getTemplatePath();
            int index = templatePath.lastIndexOf("/");
            String altXmlName = null;
            if (index == -1) {
                // template.xml file is at the top level; the trailing '/' keeps the whole path
                altXmlName = relativePath + "/";
            } else {
                // E.g. template "templates/lib/template.xml" and "src" give "templates/lib/src/".
                // The trailing '/' makes the cut below keep the whole path.
                altXmlName = templatePath.substring(0, index + 1) + relativePath + "/";
            }

            // remove the last segment of the alternative template.xml path to leave a path to the output (with a trailing '/')
            int alt_index = altXmlName.lastIndexOf("/");
            if (alt_index != -1) {
                altXmlName = altXmlName.substring(0, alt_index + 1);
            }

            // get a URL for the altXmlName path relative to the plugin template comes from
            url = FileLocator.find(Platform.getBundle(ti.getPluginId()), new Path(altXmlName), null);
        } else {

            // use the absolute path if it exists
            File xmlFile = new File(sysRelativePath);
            if (xmlFile.exists()) {
                url = Utils.toURL(xmlFile);
            }
        }

        // "Not found" is reported as null, not as an exception.
        if (url == null)
            return null;

        // Convert the URL into a file URL
        return FileLocator.toFileURL(url);
    }

}
