// Stands in for CDT, which no registry serves.
package org.eclipse.cdt.internal.ui.wizards;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.wizard.IWizard;

/**
 * A C/C++ project wizard.
 */
public interface ICDTCommonProjectWizard extends IWizard {
	/** The project the wizard created last. */
	IProject getLastProject();
}
