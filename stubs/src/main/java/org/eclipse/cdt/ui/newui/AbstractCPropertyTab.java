// Stands in for CDT, which no registry serves.
package org.eclipse.cdt.ui.newui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * A tab of a C/C++ property page, contributed to org.eclipse.cdt.ui.cPropertyTab.
 */
public abstract class AbstractCPropertyTab {
	/** The page hosting the tab. */
	protected ICPropertyProvider page;

	/** Creates the tab's controls in parent for the page. */
	public void createControls(Composite parent, ICPropertyProvider provider) {
		page = provider;
		createControls(parent);
	}

	public abstract void createControls(Composite parent);

	/** A push button in parent spanning span columns, with GridData of the style mode. */
	protected Button setupButton(Composite parent, String text, int span, int mode) {
		Button button = new Button(parent, SWT.PUSH);
		button.setText(text);
		GridData data = new GridData(mode);
		data.horizontalSpan = span;
		button.setLayoutData(data);
		return button;
	}
}
