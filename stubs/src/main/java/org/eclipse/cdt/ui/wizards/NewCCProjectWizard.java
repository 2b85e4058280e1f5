// Stands in for CDT, which no registry serves.
package org.eclipse.cdt.ui.wizards;

import org.eclipse.core.runtime.CoreException;

/**
 * The new C++ project wizard.
 */
public class NewCCProjectWizard extends NewCProjectWizard {
	public NewCCProjectWizard(String projectName, String projectTypeId) throws CoreException {
		super(projectName, projectTypeId);
	}

	@Override
	protected boolean isCpp() {
		return true;
	}
}
