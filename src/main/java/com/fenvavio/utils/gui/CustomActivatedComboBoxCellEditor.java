package com.fenvavio.utils.gui;

import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Combo cell editor (its value is the Integer index of the item) whose list drops down as soon as
 * the cell is activated and whose choice is applied as soon as an item is picked.
 */
public class CustomActivatedComboBoxCellEditor extends ComboBoxCellEditor {

	public CustomActivatedComboBoxCellEditor(Composite parent, String[] items, int style) {
		super(parent, items, style);
		setActivationStyle(DROP_DOWN_ON_MOUSE_ACTIVATION | DROP_DOWN_ON_KEY_ACTIVATION
				| DROP_DOWN_ON_PROGRAMMATIC_ACTIVATION | DROP_DOWN_ON_TRAVERSE_ACTIVATION);
	}

	@Override
	protected Control createControl(Composite parent) {
		final CCombo combo = (CCombo) super.createControl(parent);
		combo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// The editor has already taken the index; apply it unless the list is still open
				// (keyboard browsing).
				if (!combo.getListVisible()) {
					markDirty();
					fireApplyEditorValue();
				}
			}
		});
		return combo;
	}
}
