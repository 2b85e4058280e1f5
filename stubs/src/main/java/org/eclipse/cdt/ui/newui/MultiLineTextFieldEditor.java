// Stands in for CDT, which no registry serves.
package org.eclipse.cdt.ui.newui;

import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * A field editor for a string preference in a multi-line text under its label.
 */
public class MultiLineTextFieldEditor extends FieldEditor {
	private static final int LINES = 5;
	private Text text;

	public MultiLineTextFieldEditor(String name, String labelText, Composite parent) {
		init(name, labelText);
		createControl(parent);
	}

	@Override
	protected void adjustForNumColumns(int numColumns) {
		((GridData) getLabelControl().getLayoutData()).horizontalSpan = numColumns;
		((GridData) text.getLayoutData()).horizontalSpan = numColumns;
	}

	@Override
	protected void doFillIntoGrid(Composite parent, int numColumns) {
		GridData labelData = new GridData(GridData.FILL_HORIZONTAL);
		labelData.horizontalSpan = numColumns;
		getLabelControl(parent).setLayoutData(labelData);
		text = new Text(parent, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.WRAP);
		GridData textData = new GridData(GridData.FILL_BOTH);
		textData.horizontalSpan = numColumns;
		textData.heightHint = text.getLineHeight() * LINES;
		text.setLayoutData(textData);
	}

	@Override
	protected void doLoad() {
		text.setText(getPreferenceStore().getString(getPreferenceName()));
	}

	@Override
	protected void doLoadDefault() {
		text.setText(getPreferenceStore().getDefaultString(getPreferenceName()));
	}

	@Override
	protected void doStore() {
		getPreferenceStore().setValue(getPreferenceName(), text.getText());
	}

	@Override
	public int getNumberOfControls() {
		return 1;
	}
}
