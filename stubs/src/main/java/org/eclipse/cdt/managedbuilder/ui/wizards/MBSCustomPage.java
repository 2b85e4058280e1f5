// Stands in for CDT, which no registry serves.
package org.eclipse.cdt.managedbuilder.ui.wizards;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;

/**
 * A page added to the new-project wizard through org.eclipse.cdt.managedbuilder.ui.newWizardPages.
 */
public abstract class MBSCustomPage implements IWizardPage {
	protected String pageID;
	protected IWizard wizard;
	private IWizardPage previousPage;

	public MBSCustomPage(String pageID) {
		this.pageID = pageID;
	}

	@Override
	public IWizard getWizard() {
		return wizard;
	}

	@Override
	public void setWizard(IWizard newWizard) {
		wizard = newWizard;
	}

	@Override
	public IWizardPage getNextPage() {
		return MBSCustomPageManager.getNextPage(pageID);
	}

	@Override
	public IWizardPage getPreviousPage() {
		return previousPage;
	}

	@Override
	public void setPreviousPage(IWizardPage page) {
		previousPage = page;
	}

	@Override
	public boolean isPageComplete() {
		return isCustomPageComplete();
	}

	/** Whether the user has completed the page. */
	protected abstract boolean isCustomPageComplete();
}
