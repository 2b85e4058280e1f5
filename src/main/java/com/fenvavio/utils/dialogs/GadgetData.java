package com.fenvavio.utils.dialogs;

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * A labelled group of controls that edits one value of a settings page or dialog, and tells its
 * notifier (if any) about changes.
 */
public abstract class GadgetData {

	protected final int style;

	public GadgetData(String label, int style, IGadgetNotifier notifier) {
		this.style = style;
	}

	/**
	 * Creates the gadget's controls in the parent, laid out over the given number of columns.
	 */
	public abstract Control createControl(Composite parent, int columns);

	/**
	 * The edited value as text, or null when the gadget has none.
	 */
	public abstract String getWidgetValue();

	/**
	 * Whether the gadget may hold child gadgets.
	 */
	public abstract boolean isParentable();

	/**
	 * Called when the page or dialog is accepted.
	 */
	public abstract void okPressed();

	/**
	 * Shows the current value again.
	 */
	public abstract void refresh();

	/**
	 * A composite of the gadget's style with a grid of the given columns, spanning the whole row of a
	 * grid-laid parent.
	 */
	protected Composite createHolder(Composite parent, int columns) {
		Composite holder = new Composite(parent, style);
		holder.setLayout(new GridLayout(columns, false));
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		if (parent.getLayout() instanceof GridLayout) {
			data.horizontalSpan = ((GridLayout) parent.getLayout()).numColumns;
		}
		holder.setLayoutData(data);
		return holder;
	}
}
