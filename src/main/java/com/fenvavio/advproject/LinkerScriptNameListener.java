/*
 * On every project description event it visits each configuration of the project's managed build.
 * It computes the expected linker script name from the project and configuration names, and writes
 * the target tool's script option only where the current value differs. C and C++ projects keep
 * the script name under different option IDs. Projects without build info, a managed project or a
 * new description are left untouched.
 */
package com.fenvavio.advproject;

import com.fenvavio.advproject.custom.OptionHandlerUtils;
import com.fenvavio.advproject.linker.CreateLinkerScript2;
import com.fenvavio.utils.general.ProjectUtils;
import com.fenvavio.utils.general.Reporter;

import org.eclipse.cdt.core.settings.model.CProjectDescriptionEvent;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescriptionListener;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;

/**
 * Project listener responsible for maintaining valid linker script names. On each
 * project description event, the linker script option of every managed build
 * configuration is set to the name built from the project and configuration names.
 */
public class LinkerScriptNameListener implements ICProjectDescriptionListener
{

    /**
     * Returns early when the event carries no new description. Projects without managed build info
     * are skipped.
     */
    public void handleEvent(CProjectDescriptionEvent event)
    {
        ICProjectDescription projectDescription = event.getNewCProjectDescription();
        if (projectDescription == null) {
            return;
        }

        IProject project = projectDescription.getProject();
        IManagedBuildInfo buildInfo = ManagedBuildManager.getBuildInfo(project);
        if (buildInfo != null) {
            IManagedProject managedProject = buildInfo.getManagedProject();
            if (managedProject == null) {
                return;
            }

            for (IConfiguration config : managedProject.getConfigurations()) {
                ITool targetTool = config.calculateTargetTool();
                // Only configurations whose target tool exists and is reported as managed are
                // updated.
                if ((targetTool != null) && OptionHandlerUtils.isManaged(targetTool)) {

                    String linkScriptOptionId = "com.fenvavio.advproject.link.script";

                    // for C++ get the script for C++ option id
                    if (ProjectUtils.isCppProject(project)) {
                        linkScriptOptionId = "com.fenvavio.advproject.link.cpp.script";
                    }

                    IOption linkerScriptOption = OptionHandlerUtils.findOptionById(targetTool, linkScriptOptionId);

                    // Stays null if reading the value fails, so the comparison below then treats
                    // the option as changed and rewrites it.
                    String currentLinkerScriptName = null;
                    try {
                        currentLinkerScriptName = linkerScriptOption.getStringValue();
                    }
                    catch (BuildException e) {
                        Reporter.log(e);
                    }

                    String newLinkerScriptName = CreateLinkerScript2.buildScriptName(project, config.getName());

                    // Only a value that differs is written, so configurations that already hold
                    // the right name are not set again.
                    if (!newLinkerScriptName.equals(currentLinkerScriptName)) {
                        ManagedBuildManager.setOption(config, targetTool, linkerScriptOption, newLinkerScriptName);
                    }
                }
            }

        }
    }

}
