/*
 * Builds a settings page section holding an SVD file editor gadget for one project and resets the
 * gadget from the project's stored SVD path. createContents must run before performDefaults or
 * setVisible, since they use the composite and gadget it creates.
 */
package com.fenvavio.advproject.common;

import com.fenvavio.advproject.properties.SVDEditorGadget;
import com.fenvavio.config.database.partssupport.AbstractChipConfigurationDatabase;
import com.fenvavio.utils.dialogs.GadgetData;
import com.fenvavio.utils.dialogs.IGadgetNotifier;
import com.fenvavio.utils.general.Reporter;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

// Common MCU settings user interface holding the SVD path editor
public class MCUSettingsCommonPageUI implements IGadgetNotifier {

	public MCUSettingsCommonPageUI(IProject project) {
		this.project = project;
	}

	public Control createContents(Composite parent) {
		return createControls(parent);
	}

	private Composite contents;
	private SVDEditorGadget svdGadget;
	private IProject project;


	private Composite createControls(Composite composite) {
		contents = new Composite(composite, SWT.NONE);
		// Starts with three equal columns, then lets them differ in width before the gadget is
		// added.
		contents.setLayout(new GridLayout(3, true));
		contents.setLayoutData(new GridData(GridData.FILL_BOTH));

		((GridLayout) contents.getLayout()).makeColumnsEqualWidth = false;
		createSVDDetails(contents);

		return contents;
	}

	private void createSVDDetails(Composite parent) {
		svdGadget = new SVDEditorGadget(project);
		svdGadget.createControl(parent, 2);
	}

	public SVDEditorGadget getSVDGaget() {
		return svdGadget;
	}
	
	public void performDefaults() {
		String svdFile = null;
		try {
			svdFile = AbstractChipConfigurationDatabase.getSvdPathFromProject(project);
		} catch (Exception e) {
			Reporter.log(e);
		}
		// A failed lookup is logged and treated like no path, leaving the text empty.
		if (svdFile != null) {
			svdGadget.setSvdText(svdFile);
		}
		else {
			svdGadget.setSvdText("");
		}
	}

	/**
	 * Gadget notifications are ignored.
	 */
	@Override
	public void gadgetNotify(GadgetData gadget, Object... args) {
	}

	public void setVisible(boolean visible) {
		contents.getParent().setVisible(true); // Ensure the tab page made it visible
		contents.setVisible(visible);
	}
}
