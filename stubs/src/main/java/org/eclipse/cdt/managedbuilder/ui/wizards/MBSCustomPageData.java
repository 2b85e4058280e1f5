// Stands in for CDT, which no registry serves.
package org.eclipse.cdt.managedbuilder.ui.wizards;

import org.eclipse.jface.wizard.IWizardPage;

/**
 * A contributed wizard page and the operation run after the project is created.
 */
public class MBSCustomPageData {
	private final IWizardPage page;
	private final Runnable operation;

	MBSCustomPageData(IWizardPage page, Runnable operation) {
		this.page = page;
		this.operation = operation;
	}

	public IWizardPage getWizardPage() {
		return page;
	}

	Runnable getOperation() {
		return operation;
	}
}
