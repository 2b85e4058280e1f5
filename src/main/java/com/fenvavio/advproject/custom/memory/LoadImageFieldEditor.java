/*
 * Edits a build option as a check box followed by a read-only combo of the memory region names of
 * the project's target configuration. init reads the region names, and then createControl builds
 * both widgets through doFillIntoGrid. doLoad and doLoadDefault pass the stored text through show,
 * which splits it with adapt and sets the widgets. Every selection fires a VALUE change from the
 * last loaded or fired text, and doStore writes the text that getStringValue rebuilds from the
 * widgets.
 */
package com.fenvavio.advproject.custom.memory;

import com.fenvavio.advproject.custom.OptionHandlerUtils;
import com.fenvavio.config.database.ConfigMemory;
import com.fenvavio.config.database.TargetConfig;

import java.util.Arrays;

import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.ui.properties.ICustomBuildOptionEditor;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Editor of the plain load image option, whose value is "&lt;enabled&gt;;&lt;memory region&gt;": a
 * check box and the region the image is loaded into.
 */
public class LoadImageFieldEditor extends StringFieldEditor implements ICustomBuildOptionEditor {

	private static final String SEPARATOR = ";"; //$NON-NLS-1$

	/**
	 * Stays empty when the project has no target configuration, so the combo has no items and no
	 * stored region can be selected.
	 */
	private String[] regions = new String[0];
	private Button enabled;
	private Combo region;

	/**
	 * Splits the option value into [enabled] or [enabled, region]; an empty value gives ["false"].
	 */
	public static String[] adapt(String value) {
		if (value == null || value.isBlank()) {
			return new String[] { Boolean.FALSE.toString() };
		}
		// The limit of 2 keeps any further ';' inside the region part; "true;" splits to ["true",
		// ""].
		String[] parts = value.split(SEPARATOR, 2);
		for (int i = 0; i < parts.length; i++) {
			parts[i] = parts[i].trim();
		}
		// An empty region collapses to one part, so "true;" gives ["true"] while "true;RAM" gives
		// ["true", "RAM"].
		return parts.length == 2 && parts[1].isEmpty() ? new String[] { parts[0] } : parts;
	}

	@Override
	public boolean init(IOption option, String extraArgument, String preferenceName, Composite parent) {
		IProject project = OptionHandlerUtils.getProject(option.getParent());
		TargetConfig tc = project != null ? TargetConfig.findTargetConfig(project.getName()) : null;
		if (tc != null && tc.getInfolistDB() != null) {
			regions = ConfigMemory.getNames(tc.getInfolistDB().getConfigInfo().getConfigMemory());
		}
		// The regions must be read before createControl, because doFillIntoGrid hands them to the
		// combo when it creates it.
		super.init(preferenceName, option.getName());
		createControl(parent);
		return true;
	}

	@Override
	protected void doFillIntoGrid(Composite parent, int numColumns) {
		enabled = new Button(parent, SWT.CHECK);
		enabled.setText(getLabelText());
		region = new Combo(parent, SWT.READ_ONLY);
		region.setItems(regions);
		// This runs after the combo exists, because adjustForNumColumns sets the combo's layout
		// data.
		adjustForNumColumns(numColumns);
		// Both widgets share this listener: the combo follows the check box, and each change is
		// reported against oldValue before oldValue takes the new text.
		SelectionAdapter listener = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				region.setEnabled(enabled.getSelection());
				String newValue = getStringValue();
				fireValueChanged(VALUE, oldValue, newValue);
				oldValue = newValue;
			}
		};
		enabled.addSelectionListener(listener);
		region.addSelectionListener(listener);
	}

	@Override
	protected void adjustForNumColumns(int numColumns) {
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		// The check box holds the first column and the combo spans the rest; with one column it
		// still spans 1.
		gd.horizontalSpan = Math.max(1, numColumns - 1);
		region.setLayoutData(gd);
	}

	@Override
	public int getNumberOfControls() {
		return 2;
	}

	@Override
	protected void doLoad() {
		show(getPreferenceStore().getString(getPreferenceName()));
	}

	@Override
	protected void doLoadDefault() {
		show(getPreferenceStore().getDefaultString(getPreferenceName()));
	}

	private void show(String value) {
		// Sets the base that the next selection event reports as the old value.
		oldValue = value;
		String[] parts = adapt(value);
		enabled.setSelection(Boolean.parseBoolean(parts[0]));
		// select(-1), used for a region that is missing or unknown, does not clear an earlier
		// selection, so deselectAll clears it first.
		region.deselectAll();
		region.select(parts.length == 2 ? Arrays.asList(regions).indexOf(parts[1]) : -1);
		region.setEnabled(enabled.getSelection());
	}

	@Override
	protected void doStore() {
		getPreferenceStore().setValue(getPreferenceName(), getStringValue());
	}

	@Override
	public String getStringValue() {
		// Gives "true;RAM", or "false;" when no region is selected, which adapt reads back as
		// ["false"].
		return enabled.getSelection() + SEPARATOR + (region.getSelectionIndex() < 0 ? "" : region.getText()); //$NON-NLS-1$
	}

	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	protected void refreshValidState() {
	}

	@Override
	public void setEnabled(boolean enable, Composite parent) {
		enabled.setEnabled(enable);
		// The combo is usable only when the editor is enabled and the box is checked.
		region.setEnabled(enable && enabled.getSelection());
	}

	@Override
	public Control[] getToolTipSources() {
		return new Control[] { enabled, region };
	}
}
