// Stands in for CDT, which no registry serves.
package org.eclipse.cdt.core.model;

import org.eclipse.core.resources.IProject;

/**
 * The C model's element for a C/C++ project.
 */
public interface ICProject {
	IProject getProject();
}
