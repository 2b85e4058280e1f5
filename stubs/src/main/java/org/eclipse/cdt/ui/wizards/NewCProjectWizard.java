// Stands in for CDT, which no registry serves.
package org.eclipse.cdt.ui.wizards;

import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.ui.wizards.MBSCustomPageManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Composite;

/**
 * The new C project wizard for a project name and a contributed project type. It holds the
 * contributed pages (loaded anew, with the project type as the platform page's property); Finish
 * creates the managed project and runs the pages' operations.
 */
public class NewCProjectWizard extends Wizard {
	private final String projectName;
	private final String projectTypeId;
	private IProject newProject;

	public NewCProjectWizard(String projectName, String projectTypeId) throws CoreException {
		this.projectName = projectName;
		this.projectTypeId = projectTypeId;
		MBSCustomPageManager.loadExtensions();
		MBSCustomPageManager.addPageProperty(MBSCustomPageManager.PAGE_ID, MBSCustomPageManager.PROJECT_TYPE,
				projectTypeId);
		for (IWizardPage page : MBSCustomPageManager.getCustomPages()) {
			addPage(page);
		}
	}

	/** None: as in CDT, a contributed page's control is created when the page is first shown. */
	@Override
	public void createPageControls(Composite pageContainer) {
	}

	/** Whether the project is a C++ project. */
	protected boolean isCpp() {
		return false;
	}

	@Override
	public boolean performFinish() {
		try {
			IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
			project.create(null);
			project.open(null);
			ManagedBuildManager.createManagedProject(project, projectTypeId, isCpp());
			newProject = project;
		} catch (CoreException e) {
			Platform.getLog(NewCProjectWizard.class).log(e.getStatus());
			return false;
		}
		for (Runnable operation : MBSCustomPageManager.getOperations()) {
			operation.run();
		}
		return true;
	}

	/** The project Finish created, or null. */
	public IProject getNewProject() {
		return newProject;
	}
}
