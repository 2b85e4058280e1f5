package com.fenvavio.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Changing the part of a project: the status a part database reports for a change, and the dialog
 * that shows it and lets the user pick the board, package and core of the new part.
 */
public class ChangeChipUtils {

	/**
	 * A project component named in a chip change status.
	 */
	public static class BasicComponentInformation {
		private final String text;

		public BasicComponentInformation(final String text) {
			this.text = text;
		}

		public String getText() {
			return text;
		}
	}

	/**
	 * Outcome of a chip change; code 0 means OK. The detailed form also carries what the new part
	 * offers (cores by id, boards, packages) and the project components with whether each is kept.
	 */
	public static class ChangeChipStatus {
		private final int code;
		private final String oldChip;
		private final String newChip;
		private final Map<String, String> newCores;
		private final List<String> newBoards;
		private final List<String> newPackages;
		private final Map<BasicComponentInformation, Boolean> components;

		public ChangeChipStatus(final int code) {
			this(code, null, null, Collections.emptyMap(), Collections.emptyList(),
					Collections.emptyList(), Collections.emptyMap());
		}

		public ChangeChipStatus(final int code, final String oldChip, final String newChip,
				final Map<String, String> newCores, final List<String> newBoards,
				final List<String> newPackages,
				final Map<BasicComponentInformation, Boolean> components) {
			this.code = code;
			this.oldChip = oldChip;
			this.newChip = newChip;
			this.newCores = newCores;
			this.newBoards = newBoards;
			this.newPackages = newPackages;
			this.components = components;
		}

		public boolean isOK() {
			return code == 0;
		}

		/** Core id to core name. */
		public Map<String, String> getNewCores() {
			return newCores;
		}
	}

	/**
	 * User interface of a chip change.
	 */
	public static class ChangeDeviceUI {

		/**
		 * Shows a chip change status; the selections are read after {@link #open()} and are ""
		 * when nothing was chosen or the dialog was cancelled.
		 */
		public static class ChangeChipStatusDialog extends Dialog {
			private final ChangeChipStatus status;
			private Combo boardCombo;
			private Combo packageCombo;
			private Combo coreCombo;
			private final List<String> coreIds = new ArrayList<String>();
			private String selectedBoard = ""; //$NON-NLS-1$
			private String selectedPackage = ""; //$NON-NLS-1$
			private String selectedCore = ""; //$NON-NLS-1$

			public ChangeChipStatusDialog(final Shell parent, final ChangeChipStatus status) {
				super(parent);
				this.status = status;
			}

			@Override
			protected void configureShell(final Shell shell) {
				super.configureShell(shell);
				shell.setText("Change device"); //$NON-NLS-1$
			}

			@Override
			protected Control createDialogArea(final Composite parent) {
				final Composite area = (Composite) super.createDialogArea(parent);
				area.setLayout(new GridLayout(2, false));
				final Label title = new Label(area, SWT.WRAP);
				title.setText(String.format("The project's device changes from %s to %s.", //$NON-NLS-1$
						status.oldChip, status.newChip));
				title.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
				boardCombo = createCombo(area, "Board:", status.newBoards); //$NON-NLS-1$
				packageCombo = createCombo(area, "Package:", status.newPackages); //$NON-NLS-1$
				final List<String> cores = new ArrayList<String>();
				for (final Map.Entry<String, String> core : status.newCores.entrySet()) {
					coreIds.add(core.getKey());
					cores.add(core.getKey().equals(core.getValue()) ? core.getKey()
							: core.getKey() + " (" + core.getValue() + ")"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				coreCombo = createCombo(area, "Core:", cores); //$NON-NLS-1$
				if (!status.components.isEmpty()) {
					final Label label = new Label(area, SWT.NONE);
					label.setText("Project components:"); //$NON-NLS-1$
					label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
					final Table table = new Table(area, SWT.BORDER | SWT.FULL_SELECTION);
					table.setHeaderVisible(true);
					table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
					new TableColumn(table, SWT.NONE).setText("Component"); //$NON-NLS-1$
					new TableColumn(table, SWT.NONE).setText("Kept"); //$NON-NLS-1$
					for (final Map.Entry<BasicComponentInformation, Boolean> c : status.components
							.entrySet()) {
						new TableItem(table, SWT.NONE).setText(new String[] { c.getKey().getText(),
								Boolean.TRUE.equals(c.getValue()) ? "yes" : "no" }); //$NON-NLS-1$ //$NON-NLS-2$
					}
					for (final TableColumn column : table.getColumns()) {
						column.pack();
					}
				}
				return area;
			}

			/** A read-only combo of the choices, preselecting the first; disabled when empty. */
			private Combo createCombo(final Composite parent, final String text,
					final List<String> items) {
				new Label(parent, SWT.NONE).setText(text);
				final Combo combo = new Combo(parent, SWT.READ_ONLY);
				combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
				combo.setItems(items.toArray(new String[0]));
				if (items.isEmpty()) {
					combo.setEnabled(false);
				} else {
					combo.select(0);
				}
				return combo;
			}

			@Override
			protected void okPressed() {
				selectedBoard = boardCombo.getText();
				selectedPackage = packageCombo.getText();
				final int core = coreCombo.getSelectionIndex();
				selectedCore = core < 0 ? "" : coreIds.get(core); //$NON-NLS-1$
				super.okPressed();
			}

			@Override
			protected boolean isResizable() {
				return true;
			}

			public String getSelectedBoard() {
				return selectedBoard;
			}

			public String getSelectedPackage() {
				return selectedPackage;
			}

			public String getSelectedCore() {
				return selectedCore;
			}
		}
	}
}
