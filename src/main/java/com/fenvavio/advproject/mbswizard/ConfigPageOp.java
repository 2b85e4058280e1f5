package com.fenvavio.advproject.mbswizard;

import com.fenvavio.advproject.Activator;
import com.fenvavio.advproject.common.MCUProjectUpdate;
import com.fenvavio.advproject.preferences.IAdvprojectConstants;
import com.fenvavio.config.database.TargetConfig;
import com.fenvavio.utils.general.Reporter;

import java.util.Properties;

import org.eclipse.cdt.internal.ui.wizards.ICDTCommonProjectWizard;
import org.eclipse.cdt.managedbuilder.ui.wizards.MBSCustomPageData;
import org.eclipse.cdt.managedbuilder.ui.wizards.MBSCustomPageManager;
import org.eclipse.cdt.ui.wizards.NewCCProjectWizard;
import org.eclipse.cdt.ui.wizards.NewCProjectWizard;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.wizard.IWizard;

/**
 * Operation on the configuration wizard page. (Create the project files)
 *
 */
public class ConfigPageOp implements Runnable {

	/**
	 * %s receives the simple class name of the wizard.
	 */
	private static final String ERR_NO_IPROJECT = "Internal: Unable to get IProject %s"; //$NON-NLS-1$

	/**
	 * Returns the mbs custom page property data of the configuration page for the property specified
	 *
	 * @param property
	 * @return the property value
	 */
	private Object getMBSProperty(String property) {
		return MBSCustomPageManager.getPageProperty(
				IAdvprojectConstants.CONFIG_PAGE_ID, property);
	}

	/**
	 * Creates the project files for this new project based on what feature
	 * sets the user selected.
	 */
	@Override
	public void run() {
		// Progress from createProject is discarded.
		IProgressMonitor progress = new NullProgressMonitor();
		MBSCustomPageData pageData = MBSCustomPageManager.getPageData(IAdvprojectConstants.CONFIG_PAGE_ID);
		IWizard iwiz = pageData.getWizardPage().getWizard();
		IProject proj = null;
		// The C and C++ wizards are asked for getNewProject. Any other ICDTCommonProjectWizard is
		// asked for getLastProject.
		if (iwiz instanceof NewCProjectWizard) {
			// C projects
			proj = ((NewCProjectWizard)iwiz).getNewProject();
		} else if (iwiz instanceof NewCCProjectWizard) {
			// CPP Project
			proj = ((NewCCProjectWizard)iwiz).getNewProject();
		} else if (iwiz instanceof ICDTCommonProjectWizard) {
			proj = ((ICDTCommonProjectWizard)iwiz).getLastProject();
		}
		// Without a project nothing is created. The error is reported and run returns.
		if (proj == null) {
			Activator.getDefault().reportError(String.format(ERR_NO_IPROJECT, iwiz.getClass().getSimpleName()));
			return;
		}
		// These are the objects ConfigPage registered. The project is attached to the TargetConfig
		// before createProject uses it.
		TargetConfig newTargetConfig = (TargetConfig) getMBSProperty(IAdvprojectConstants.P_TARGET_CONFIG);
		newTargetConfig.setProject(proj);
		Properties configData = (Properties)getMBSProperty(IAdvprojectConstants.P_PROPERTIES);

		try {
			MCUProjectUpdate update = new MCUProjectUpdate();
			update.createProject(proj, newTargetConfig, configData, progress);
		} catch (Exception e) {
			Reporter.log(e);
			Activator.getDefault().reportException(e);
		} catch (Error e) {
			Reporter.log(e);
			Activator.getDefault().reportError(e.getMessage());
		}
	}
}
