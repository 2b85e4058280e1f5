/*
 * Builds one generated linker file from a FreeMarker template. Subclasses name the template and
 * the script type, and `process` renders the FreeMarker model held by the supplied
 * `LinkerBuildMacros` into the output file as UTF-8. Rendering goes through the shared
 * `FMTemplateConfiguration`, whose loader is given the project and the live environment only for
 * the length of one `process` call. Template errors are shown in a dialog on the UI thread, and
 * other failures inside rendering are reported through the activator, so `process` does not
 * rethrow them.
 */
package com.fenvavio.advproject.linkertemplate;

import com.fenvavio.advproject.Activator;
import com.fenvavio.config.database.partssupport.LinkerBuildMacros;
import com.fenvavio.utils.dialogs.DisplayTextDialog;

import freemarker.core.Environment;
import freemarker.core.ParseException;
import freemarker.template.MalformedTemplateNameException;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.TemplateNotFoundException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;

/**
 * Base class for processing linker templates.
 */
public abstract class AbstractFMLinkerTemplateBase {

    /**
     * These are the values subclasses return from `getScriptType`; the library subclass, for one,
     * passes its value to the template as the `scriptType` macro.
     */
    protected static final String SCRIPT_TYPE_SCRIPT = "script"; //$NON-NLS-1$
    protected static final String SCRIPT_TYPE_LIB = "library"; //$NON-NLS-1$
    protected static final String SCRIPT_TYPE_MEM = "memory"; //$NON-NLS-1$

    /**
     * `syncExec` runs the dialog code on the SWT UI thread and waits for that runnable to finish,
     * so this can be called from a non-UI build thread.
     */
    protected void displayTemplateException(final File outFile, final IProject project, final Template template, final TemplateException e) {
        final String msg = e.getMessage();
        Display.getDefault().syncExec(new Runnable() {
            @Override
            public void run() {
                String canonicalPath;
                try {
                    // Only the file name is shown, so /a/b/x.ld becomes x.ld; if the canonical
                    // path cannot be resolved, "Unknown" is used instead.
                    canonicalPath = new Path(outFile.getCanonicalPath()).lastSegment();
                } catch (IOException e) {
                    canonicalPath = "Unknown"; //$NON-NLS-1$
                }
                Display display = Display.getDefault();
                // The positional specifiers put the project name (`%2$s`) before the script name
                // (`%1$s`), and the template message goes into the dialog's text area.
                DisplayTextDialog dlg = new DisplayTextDialog(display.getActiveShell(), "Error", //$NON-NLS-1$
                        String.format("Error while creating linker script for project %2$s.%nScript %1$s. Template %3$s", // $NON-NLS-1$
                                canonicalPath, project.getName(), template.getName()),
                        msg, -1, -1, -1, -1, false, display.getSystemImage(SWT.ICON_ERROR), DisplayTextDialog.ShowButtons.SHOW_CANCEL);
                dlg.open();
            }
        });
    }

    /**
     * Returns `def` unless `environment` is a FreeMarker `Environment` that holds a boolean global
     * of that name.
     */
    public boolean getGlobalVariable(Object environment, String name, boolean def) {
        return FMTemplateConfiguration.getGlobalVariable(environment, name, def);
    }

    /**
     * Subclasses publish this as the `basename` build macro, for example "FMCreateLinkLibraries".
     */
    public String getName() {
        return this.getClass().getSimpleName();
    }

    /**
     * This is an overridable hook: `process` wraps the stream in a UTF-8 writer and closes it in
     * its `finally` block.
     */
    public OutputStream getOutputStream(File outFile) throws Exception {
        return new FileOutputStream(outFile);
    }

    public abstract String getScriptType();

    /**
     * Get the settings file.
     *
     * @param settingsDir
     * @param settingsFile
     * @return file
     */
    public File getSettingsFile(String settingsDir, String settingsFile) {
        IPath path;

        // With no directory, the bare file name is resolved at the top of the plugin data area;
        // otherwise "ld" and "library.properties" give "ld/library.properties".
        if (settingsDir == null) {
            path = new Path(settingsFile);
        } else {
            path = new Path(settingsDir).append(settingsFile);
        }
        return Activator.getDefault().getPluginDataFile(path.toPortableString());
    }

    /**
     * Get the template.
     *
     * @param project
     * @param name
     * @return template
     * @throws TemplateNotFoundException
     * @throws MalformedTemplateNameException
     * @throws ParseException
     * @throws IOException
     */
    public Template getTemplate(IProject project, String name) throws TemplateNotFoundException, MalformedTemplateNameException, ParseException, IOException {
        // The lookup relies on the search project that `process` has set on the shared loader, so
        // a call made outside `process` resolves without any project folder.
        return FMTemplateConfiguration.getDefault().getConfiguration().getTemplate(name);
    }

    public abstract String getTemplateName();

    /**
     * Process the template. Use freemarker macro and template.
     *
     * @param outFile
     * @param project
     * @param macros
     * @param progress
     * @return template environment
     * @throws Exception
     */
    public Object process(File outFile, IProject project, LinkerBuildMacros macros, IProgressMonitor progress) throws Exception {
        Environment templateEnvironment = null;
        // The cache is keyed by template name, so it is cleared to stop a file edited on disk, or
        // one found for another project, being served from the cache.
        FMTemplateConfiguration.getDefault().getConfiguration().clearTemplateCache();

        // This must happen before `getTemplate`, so the loader can search this project's linker
        // script folder first.
        FMTemplateConfiguration.getDefault().setSearchProject(project);
        Template template = getTemplate(project, getTemplateName());

        Writer outputWriter = new OutputStreamWriter(getOutputStream(outFile), StandardCharsets.UTF_8);
        try {
            templateEnvironment = template.createProcessingEnvironment(macros.getFreemakerModel(), outputWriter);
            // The environment is published before processing so that templates included during the
            // run can be looked up using its globals, such as `searchPath`.
            FMTemplateConfiguration.getDefault().setTemplateEnvironment(templateEnvironment);
            templateEnvironment.process();
        } catch (TemplateException e) {
            displayTemplateException(outFile, project, template, e);
        } catch (Exception e) {
            Activator.getDefault().reportException(e);
        } finally {
            // The writer is closed even on failure, so the output file may be left holding partial
            // output.
            outputWriter.close();

            // Both values are reset so that this thread's loader state does not carry over into
            // later lookups.
            FMTemplateConfiguration.getDefault().setTemplateEnvironment(null);
            FMTemplateConfiguration.getDefault().setSearchProject(null);
        }
        // The environment is returned even when processing failed; it is null only if it could not
        // be created.
        return templateEnvironment;
    }

}
