/*
 * Creates a source folder in a build configuration when the second argument parses as true, and
 * otherwise returns at once. The first argument names the configuration, and the third names the
 * folder, which the settings helper creates before saving.
 */
package com.fenvavio.advproject.templates;

import com.fenvavio.utils.settings.MBSSettingsUtils;

import org.eclipse.cdt.core.templateengine.TemplateCore;
import org.eclipse.cdt.core.templateengine.process.ProcessArgument;
import org.eclipse.cdt.core.templateengine.process.ProcessFailureException;
import org.eclipse.cdt.core.templateengine.process.ProcessRunner;
import org.eclipse.cdt.core.templateengine.process.processes.Messages;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.core.runtime.IProgressMonitor;

public class MaybeCreateSourceFolder extends ProcessRunner {

    public void process(TemplateCore tc, ProcessArgument[] args, String stringId, IProgressMonitor monitor)
            throws ProcessFailureException {

        String sMaybe = args[1].getSimpleValue();
        // Any value other than "true" in any letter case, null included, skips the step.
        if(!Boolean.parseBoolean(sMaybe)){
            return;
        }

        // Get data from parameters
        try {
            MBSSettingsUtils mbsSettingsUtils = new MBSSettingsUtils(args[0].getSimpleValue());
            mbsSettingsUtils.createSourceFolder(args[2].getSimpleValue(), monitor);
            mbsSettingsUtils.save();            
        } catch (BuildException e) {
            // A BuildException from creating the folder or saving is rethrown as a
            // ProcessFailureException with its message appended.
            throw new ProcessFailureException(Messages.getString("CreateSourceFolder.2") + e.getMessage(), e); //$NON-NLS-1$
        }
    }
}
