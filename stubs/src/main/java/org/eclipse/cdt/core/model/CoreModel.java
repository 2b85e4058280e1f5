// Stands in for CDT, which no registry serves.
package org.eclipse.cdt.core.model;

import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescriptionManager;
import org.eclipse.cdt.internal.core.settings.model.CProjectDescriptionManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

/**
 * Entry to the C model and the project descriptions, which the description manager keeps.
 */
public class CoreModel {
	private static final CoreModel INSTANCE = new CoreModel();

	public static CoreModel getDefault() {
		return INSTANCE;
	}

	public ICProjectDescriptionManager getProjectDescriptionManager() {
		return CProjectDescriptionManager.getInstance();
	}

	/** The C project of a project that has a description, else null. */
	public ICProject create(IProject project) {
		if (getProjectDescription(project, false) == null) {
			return null;
		}
		return new ICProject() {
			@Override
			public IProject getProject() {
				return project;
			}
		};
	}

	public ICProjectDescription getProjectDescription(IProject project) {
		return getProjectDescriptionManager().getProjectDescription(project);
	}

	public ICProjectDescription getProjectDescription(IProject project, boolean write) {
		return getProjectDescriptionManager().getProjectDescription(project, write);
	}

	public void setProjectDescription(IProject project, ICProjectDescription description) throws CoreException {
		getProjectDescriptionManager().setProjectDescription(project, description);
	}
}
