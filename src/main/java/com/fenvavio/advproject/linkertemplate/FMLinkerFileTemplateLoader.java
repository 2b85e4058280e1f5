package com.fenvavio.advproject.linkertemplate;

import com.fenvavio.advproject.Activator;
import com.fenvavio.utils.general.Utils;

import freemarker.cache.TemplateLoader;
import freemarker.core.Environment;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 *
 * Note: All of these methods may be called from different threads, be several calls of any of these methods can be called simultaneously.
 *
 */
public class FMLinkerFileTemplateLoader implements TemplateLoader {

    /**
     * These fields are set by FMTemplateConfiguration only for the length of one process() call,
     * and are null outside it. Each thread has its own, as runs for several projects may overlap.
     */
    private final ThreadLocal<IProject> fProject = new ThreadLocal<IProject>();
    private final ThreadLocal<Environment> fTemplateEnvironment = new ThreadLocal<Environment>();

    public FMLinkerFileTemplateLoader() {
    }

    @Override
    public void closeTemplateSource(Object templateSource) throws IOException {
        if (templateSource instanceof File) {
            File file = (File)templateSource;
            Activator.getDefault().trace(String.format("Closing %s", file.toString())); //$NON-NLS-1$
        }
    }

    /**
     * searchPath is a ';'-separated list of directories, taken from a global the running template
     * sets. The first directory containing the name wins. Returns null with no environment, no
     * searchPath, or no match.
     */
    public File findInEnvironment(String name) {
        // now try and find in some data that the link script template wizard might have pushed into the
        // dom - if searchPath isn't there, or it doesn't work, then fall back to the super class version
        String searchPath = FMTemplateConfiguration.getGlobalVariable(fTemplateEnvironment.get(), "searchPath", (String)null); //$NON-NLS-1$
        if (searchPath != null) {
            String search[] = searchPath.split(";"); //$NON-NLS-1$
            for (String element : search) {
                IPath path = new Path(element).append(name);
                File searchFile = path.toFile();
                if (searchFile.exists()) {
                    return searchFile;
                }
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * This method is called when the template factory needs to get the source of a template with a specific name. The implementation does not need to be
     * concerned with things like security, it just have to face "abstract" names encoded in such form in which the are stored in Objects.<br>
     * The implementation <b>can</b> be "tricked" into returning a (virtual) source to a different name format, but can be trouble because it confuses the
     * caching mechanism.
     *
     * @param name
     *            the abstract name of the template, in "reconstructed form" (without '//', '..', etc). It's not the name as it's passed to
     *            {@code Configuraion.getTemplate} (there it could have been a relative name), it's the fully qualified name. Possible values for name could
     *            be "index.html" or "/templatelib/a.inc", but not "../index.html", "/foo/./index.html" or "\index.html". The name is not null, and it's not an
     *            empty string.
     *
     * @return the template source (like File, URL, or whatever you use) object. If no template source is found for the name, then it should return null.
     * @throws IOException
     */
    @Override
    public File findTemplateSource(String name) throws IOException {

        File file = null;

        // Search path provided by the user
        String linkScriptsDir = Activator.getDefault().getPreferenceStore().getString("linkscriptdir"); //$NON-NLS-1$
        String[] parts = name.split("@"); //$NON-NLS-1$
        boolean isSuper = false;
        if (parts.length > 1) {
            // specified super - limits the search to the project settings/linkserver settings
            isSuper = true;
            name = parts[1];
        }

        // if we aren't limited to super, then search project first
        if (!isSuper && this.getProject() != null) {

            // The link script directory preference is taken relative to the project root.
            IPath templatePath = new Path(linkScriptsDir).append(name);
            IFile templateResource = this.getProject().getFile(templatePath);
            if (templateResource.exists()) {
                return templateResource.getLocation().toFile();
            }
        }

        // then check any potential external paths provided by an external application to the lst
        file = findInEnvironment(name);
        if (file != null) {
            if (file.exists()) {
                return file;
            }
        }

        // then search the linkserver distribution itself (for default templates)
        File templateFileLinkServerPack = Utils.getLinkServerBinariesHome().removeLastSegments(1).append("Wizards").append("linker").append(name).toFile(); //$NON-NLS-1$ //$NON-NLS-2$
        if (templateFileLinkServerPack.exists()) {
            return templateFileLinkServerPack;
        }

        File localFile = getSettingsFile(linkScriptsDir, name);
        if (localFile.exists()) {
            return localFile;
        }

        return null;
    }

    @Override
    public long getLastModified(Object templateSource) {
        if (templateSource instanceof File) {
            File localFile = (File)templateSource;
            return localFile.lastModified();
        }
        // Sources that are not files report 0.
        return 0;
    }

    private IProject getProject() {
        return fProject.get();
    }

    @Override
    public Reader getReader(Object templateSource, String encoding) throws IOException {
        if (templateSource instanceof File) {
            File localFile = (File)templateSource;
            Activator.getDefault().trace(String.format("Opening template %s", localFile.toString())); //$NON-NLS-1$
            // Always read as UTF-8, whatever encoding is passed.
            return new FileReader(localFile, StandardCharsets.UTF_8);
        } else {
            // findTemplateSource only returns File objects, so anything else is rejected here.
            throw new IOException(String.format("Cannot open %s. Not instanceof File", templateSource.toString())); //$NON-NLS-1$
        }
    }

    private File getSettingsFile(String settingsDir, String settingsFile) {
        IPath path = new Path(settingsDir).append(settingsFile);
        return Activator.getDefault().getPluginDataFile(path.toPortableString());
    }

    public void setSearchProject(IProject project) {
        fProject.set(project);
    }

    public void setTemplateEnvironment(Environment templateEnvironment) {
        this.fTemplateEnvironment.set(templateEnvironment);
    }
}
