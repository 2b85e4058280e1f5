/*
 * Applies option values to a build configuration as a template process step, and does nothing
 * unless the second argument parses as true. The first argument names the configuration that a
 * settings helper is built for. Auto-build is switched off while each entry of the third argument
 * is passed to that helper; the settings are then saved, and the finally block puts the earlier
 * auto-build state back.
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

public class MaybeAppendToMBSStringListOptionValues extends ProcessRunner {

    public void process(TemplateCore tc, ProcessArgument[] args, String stringId, IProgressMonitor monitor)
            throws ProcessFailureException {

        String sMaybe = args[1].getSimpleValue();
        // Boolean.parseBoolean gives true only for "true" in any letter case, so a null, empty or
        // other value skips the whole step.
        if(!Boolean.parseBoolean(sMaybe)){
            return;
        }
        
        String configId = args[0].getSimpleValue();
        MBSSettingsUtils mbsSettingsUtils = new MBSSettingsUtils(configId);  
        // setAutoBuild returns the previous state, which the finally block needs in order to
        // restore it.
        boolean prevAutobuildState = mbsSettingsUtils.setAutoBuild(false);      
        
        try {
            ProcessArgument[][] optionEntries = args[2].getComplexArrayValue();
            for (int i = 0; i < optionEntries.length; i++) {
                ProcessArgument optionEntry[] = optionEntries[i];
                // Each entry holds, in order, the option id, its array of values, a value id and a
                // resource id.
                String sOptionId = optionEntry[0].getSimpleValue();
                
                String[] values = optionEntry[1].getSimpleArrayValue();
                for(int j=0; j < values.length; j++){
                }
                String sValueId = optionEntry[2].getSimpleValue();
                String sResId = optionEntry[3].getSimpleValue();
                // A blank resource id is passed on as null, and a null one stays null.
                if (sResId != null && sResId.trim().length() == 0)
                    sResId = null;
                try {
                    mbsSettingsUtils.setOptionValue(sOptionId, values, sValueId, sResId, 1);
                } catch (BuildException e) {
                    // A failing entry ends the loop before save is reached, while the finally
                    // block still restores auto-build.
                    throw new ProcessFailureException(Messages.getString("AppendToMBSStringListOptionValues.0") //$NON-NLS-1$
                            + e.getMessage(), e);
                }
            }
            mbsSettingsUtils.save();            
        } finally {
            mbsSettingsUtils.setAutoBuild(prevAutobuildState); // always reset the autoBuild
        }
    }
}
