package com.fenvavio.utils.general;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;

/**
 * Switches the workspace's automatic build, e.g. off while files are written and back afterwards.
 */
public class WSBuildState {

	/**
	 * Sets automatic building on or off and returns whether it was on before.
	 */
	public boolean setAutoBuild(boolean autoBuild) {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IWorkspaceDescription description = workspace.getDescription();
		boolean previous = description.isAutoBuilding();
		if (previous != autoBuild) {
			description.setAutoBuilding(autoBuild);
			try {
				workspace.setDescription(description);
			} catch (CoreException e) {
				Reporter.log(e);
			}
		}
		return previous;
	}
}
