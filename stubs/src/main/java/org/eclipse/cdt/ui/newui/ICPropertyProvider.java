// Stands in for CDT, which no registry serves.
package org.eclipse.cdt.ui.newui;

import org.eclipse.core.resources.IProject;

/**
 * The property page that hosts property tabs.
 */
public interface ICPropertyProvider {
	/** Whether the page is for a project, not a folder or file. */
	boolean isForProject();

	IProject getProject();
}
