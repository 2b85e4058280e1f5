// Stands in for CDT, which no registry serves.
package org.eclipse.cdt.core.settings.model;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

/**
 * Hands out and applies project descriptions.
 */
public interface ICProjectDescriptionManager {
	/** A new description for the project, or a writable copy of its own when loadIfExists. */
	ICProjectDescription createProjectDescription(IProject project, boolean loadIfExists) throws CoreException;

	/** A writable copy of the project's description, or null for a non-CDT project. */
	ICProjectDescription getProjectDescription(IProject project);

	/** A writable copy, or the read-only description itself; null for a non-CDT project. */
	ICProjectDescription getProjectDescription(IProject project, boolean write);

	void setProjectDescription(IProject project, ICProjectDescription description) throws CoreException;
}
