package com.fenvavio.config.database;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

import com.fenvavio.config.database.partssupport.AbstractChipConfigurationDatabase;

/**
 * The part list of one chip database. A part picked by the user is first offered to the
 * selection-change validators (any of them may refuse it, and the previous part stays selected),
 * then given to the listeners; a part selected through {@link #setSelection(ChipVendor)} is given
 * to them too, unasked, and the other selections made through the setters notify nobody.
 */
public class VendorPackageSelector {
	private static final int LIST_HEIGHT = 150;

	private final AbstractChipConfigurationDatabase db;
	private final TableViewer viewer;
	private final List<IVendorPackageSelectionChangeValidator> validators = new ArrayList<IVendorPackageSelectionChangeValidator>();
	private final List<IVendorPackageListener> listeners = new ArrayList<IVendorPackageListener>();
	private ChipVendor selected;

	public VendorPackageSelector(final Composite parent, final AbstractChipConfigurationDatabase db) {
		this.db = db;
		viewer = new TableViewer(parent, SWT.SINGLE | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.BORDER);
		final GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.heightHint = LIST_HEIGHT;
		viewer.getTable().setLayoutData(gd);
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		viewer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(final Object element) {
				final ChipVendor cv = (ChipVendor) element;
				return cv.getVendor() == null || cv.getVendor().isEmpty() ? cv.getChip()
						: cv.getChip() + " (" + cv.getVendor() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
			}
		});
		viewer.setComparator(new ViewerComparator());
		viewer.getTable().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				userSelected();
			}
		});
		setInput(null);
	}

	/** A part clicked by the user: validated, then announced, or else undone. */
	private void userSelected() {
		final IStructuredSelection selection = getSelection();
		final ChipVendor chip = (ChipVendor) selection.getFirstElement();
		if (chip == null || chip.equals(selected)) {
			return;
		}
		for (final IVendorPackageSelectionChangeValidator validator : validators) {
			if (!validator.allowSelectionChange(chip, selection)) {
				setSelection(selected == null ? StructuredSelection.EMPTY : new StructuredSelection(selected));
				return;
			}
		}
		announce(chip);
	}

	/** The part becomes the selected one, and the listeners are told. */
	private void announce(final ChipVendor chip) {
		selected = chip;
		for (final IVendorPackageListener listener : listeners) {
			listener.selectionChanged(chip);
		}
	}

	public void addSelectionChangeValidator(final IVendorPackageSelectionChangeValidator validator) {
		validators.add(validator);
	}

	public void addTargetChangedListener(final IVendorPackageListener listener) {
		listeners.add(listener);
	}

	public AbstractChipConfigurationDatabase getDataBase() {
		return db;
	}

	/**
	 * Reloads the list from the database (which may have gained parts) and clears the selection;
	 * the argument is not shown, the list always holds the database's parts.
	 */
	public void setInput(final Object input) {
		viewer.setInput(db.getChipVendors().toArray());
		setSelection(StructuredSelection.EMPTY);
	}

	public IStructuredSelection getSelection() {
		return viewer.getStructuredSelection();
	}

	/** The selected part, or null. */
	public ChipVendor getSelectedChip() {
		return (ChipVendor) getSelection().getFirstElement();
	}

	/** Selects the part (null clears the selection) and shows it; the listeners are told of a part. */
	public void setSelection(final ChipVendor chip) {
		setSelection(chip == null ? StructuredSelection.EMPTY : new StructuredSelection(chip));
		if (chip != null) {
			announce(chip);
		}
	}

	public void setSelection(final ISelection selection) {
		viewer.setSelection(selection, true);
		selected = getSelectedChip();
	}
}
