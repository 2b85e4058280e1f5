/*
 * Builds its own list of regions, each a new ConfigMemory made from a region of the working
 * configuration, shows that list in a table and lets each column be edited in place. Every change
 * goes through changedEvent, which reloads the table from the list and runs validate; the first
 * fault found replaces the dialog's message and disables OK. OK writes the list into the
 * configuration and keeps the trimmed driver text, and the caller reads both back through the
 * getters. Validation first runs in create, because the OK button only exists once the dialog has
 * been created.
 */
package com.fenvavio.config.database.editor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import com.fenvavio.config.database.ConfigInfo;
import com.fenvavio.config.database.ConfigMemory;
import com.fenvavio.config.database.ConfigMemoryContentProvider;
import com.fenvavio.config.database.ConfigMemoryFakeTooltipProvider;
import com.fenvavio.config.database.ConfigMemoryLabelProvider;

/**
 * Edits the memory map of a part and the default flash driver: regions are added, removed and
 * changed in the table (type, name, alias, location, size, flash driver). The map is checked
 * after each change; OK is offered only for a valid map and writes it into the configuration.
 */
public class ConfigMemoryEditorDialog extends Dialog implements IViewerChangedEvent {
	/**
	 * TITLES and WEIGHTS are indexed by column number, the same index RegionEditingSupport and the
	 * label provider's getColumnText use: column 0 is the type and column 5 the driver.
	 */
	private static final String[] TITLES = { "Type", "Name", "Alias", "Location", "Size", "Driver" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
	/**
	 * Relative column widths for the TableColumnLayout; ColumnWeightData also keeps each column at
	 * least 40 pixels wide and lets the user resize it.
	 */
	private static final int[] WEIGHTS = { 10, 18, 18, 18, 18, 20 };
	/** Items of the type editor, indexed by {@link ConfigMemory#FLASH} and {@link ConfigMemory#RAM}. */
	private static final String[] TYPES = { "Flash", "RAM" }; //$NON-NLS-1$ //$NON-NLS-2$
	/** Region names and aliases are linker-script identifiers. */
	private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*"); //$NON-NLS-1$
	/**
	 * Size of each region made by addRegion: 0x1000, or 4096.
	 */
	private static final long NEW_REGION_SIZE = 0x1000;

	private final IProject project;
	private final ConfigInfo configInfo;
	/**
	 * Replaced in okPressed by the trimmed driver text, or by null when that text is blank.
	 */
	private String flashDriver;
	/**
	 * The regions being edited, in table order; changedEvent hands the viewer a fresh array of
	 * this list.
	 */
	private final List<ConfigMemory> memories = new ArrayList<ConfigMemory>();
	private final ConfigMemoryLabelProvider labels = new ConfigMemoryLabelProvider();
	private TableViewer viewer;
	private Text driverText;
	private Button removeButton;
	private Label messageLabel;
	/**
	 * The dialog's normal message, built in createDialogArea and shown again by showError whenever
	 * the map has no fault.
	 */
	private String message;

	/** The memory map is edited on copies of the regions; the configuration changes on OK only. */
	public ConfigMemoryEditorDialog(final Shell shell, final IProject project,
			final ConfigInfo workingCopy, final String flashDriver) {
		super(shell);
		this.project = project;
		this.configInfo = workingCopy;
		this.flashDriver = flashDriver;
		// Edits change the objects in this list, and the working copy is only given them in
		// okPressed.
		for (final ConfigMemory m : workingCopy.getConfigMemory()) {
			memories.add(new ConfigMemory(m));
		}
	}

	@Override
	protected void configureShell(final Shell shell) {
		super.configureShell(shell);
		shell.setText("Memory configuration editor"); //$NON-NLS-1$
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	@Override
	protected Control createDialogArea(final Composite parent) {
		// For a chip named C in project P this reads "…regions of C in project P."; with no chip
		// name it says "the part", and with no project the suffix is dropped.
		message = String.format("Add, remove and change the memory regions of %s%s.", //$NON-NLS-1$
				configInfo.getChipName() == null ? "the part" : configInfo.getChipName(), //$NON-NLS-1$
				project == null ? "" : " in project " + project.getName()); //$NON-NLS-1$ //$NON-NLS-2$
		final Composite comp = (Composite) super.createDialogArea(parent);
		comp.setLayout(new GridLayout(2, false));
		messageLabel = new Label(comp, SWT.WRAP);
		messageLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		final Composite driverComp = new Composite(comp, SWT.NONE);
		driverComp.setLayout(new GridLayout(2, false));
		driverComp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		new Label(driverComp, SWT.NONE).setText("Default flash driver:"); //$NON-NLS-1$
		driverText = new Text(driverComp, SWT.BORDER);
		driverText.setText(flashDriver == null ? "" : flashDriver); //$NON-NLS-1$
		driverText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		final Composite tableComp = new Composite(comp, SWT.NONE);
		final GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.widthHint = 560;
		gd.heightHint = 200;
		tableComp.setLayoutData(gd);
		final TableColumnLayout layout = new TableColumnLayout();
		tableComp.setLayout(layout);
		viewer = new TableViewer(tableComp, SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER
				| SWT.H_SCROLL | SWT.V_SCROLL);
		viewer.getTable().setHeaderVisible(true);
		viewer.getTable().setLinesVisible(true);
		for (int i = 0; i < TITLES.length; i++) {
			final TableViewerColumn column = new TableViewerColumn(viewer, SWT.NONE);
			column.getColumn().setText(TITLES[i]);
			layout.setColumnData(column.getColumn(), new ColumnWeightData(WEIGHTS[i], 40, true));
			column.setEditingSupport(new RegionEditingSupport(i));
		}
		viewer.setContentProvider(new ConfigMemoryContentProvider());
		viewer.setLabelProvider(labels);
		new ConfigMemoryFakeTooltipProvider(viewer);
		viewer.addSelectionChangedListener(e -> removeButton.setEnabled(!e.getSelection().isEmpty()));

		final Composite buttons = new Composite(comp, SWT.NONE);
		buttons.setLayout(new GridLayout());
		buttons.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		final Button addButton = createButton(buttons, "Add"); //$NON-NLS-1$
		addButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				addRegion();
			}
		});
		removeButton = createButton(buttons, "Remove"); //$NON-NLS-1$
		removeButton.setEnabled(false);
		removeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				final ConfigMemory m = selectedRegion();
				// The button is enabled only while a row is selected, so m is the selected region;
				// removing the last region makes validate report an empty map.
				memories.remove(m);
				changedEvent(viewer, m);
			}
		});
		viewer.setInput(memories.toArray(new ConfigMemory[0]));
		return comp;
	}

	private static Button createButton(final Composite parent, final String text) {
		final Button button = new Button(parent, SWT.PUSH);
		button.setText(text);
		button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		return button;
	}

	@Override
	public void create() {
		super.create();
		// The OK button is created after the dialog area, so only at this point can
		// validConfigurationEvent enable or disable it.
		validConfigurationEvent(viewer, validate());
	}

	private ConfigMemory selectedRegion() {
		return (ConfigMemory) viewer.getStructuredSelection().getFirstElement();
	}

	/**
	 * Adds a region of the selected region's type (RAM when none is selected) after it, with an
	 * unused name, placed just above the highest region.
	 */
	private void addRegion() {
		final ConfigMemory selected = selectedRegion();
		// The type indexes TYPES, so this relies on FLASH and RAM being the indexes 0 and 1.
		final int type = selected == null ? ConfigMemory.RAM : selected.getType();
		final Set<String> names = new HashSet<String>();
		long top = 0;
		for (final ConfigMemory m : memories) {
			names.add(m.getName());
			// top is the highest end address, or 0 for an empty map; regions at 0 with size 0x8000
			// and at 0x20000000 with size 0x5000 give 0x20005000, so the new region starts there
			// and touches no other.
			top = Math.max(top, m.getLocation() + m.getSize());
		}
		int n = 0;
		// Picks the first unused suffix: with RAM0 and RAM1 present, a new RAM region is named
		// RAM2; names are compared case-sensitively.
		while (names.contains(TYPES[type] + n)) {
			n++;
		}
		final ConfigMemory region = new ConfigMemory(TYPES[type] + n, null, type, top, NEW_REGION_SIZE);
		// Inserted just after the selected region, or appended when nothing is selected.
		memories.add(selected == null ? memories.size() : memories.indexOf(selected) + 1, region);
		changedEvent(viewer, region);
		// The selection is set after changedEvent, so the new region is already in the reloaded
		// table and is scrolled into view.
		viewer.setSelection(new StructuredSelection(region), true);
	}

	/** The first fault of the memory map, or null when it is valid. */
	private String validate() {
		if (memories.isEmpty()) {
			return "The memory map needs at least one region."; //$NON-NLS-1$
		}
		// Regions are checked in list order and the first fault wins; a null alias means none, and
		// aliases are compared only with other aliases, never with names.
		final Set<String> names = new HashSet<String>();
		final Set<String> aliases = new HashSet<String>();
		for (final ConfigMemory m : memories) {
			if (m.getName() == null || !IDENTIFIER.matcher(m.getName()).matches()) {
				return String.format("Region name \"%s\" is not a valid identifier.", m.getName()); //$NON-NLS-1$
			}
			if (!names.add(m.getName())) {
				return String.format("Region name %s is used twice.", m.getName()); //$NON-NLS-1$
			}
			if (m.getAlias() != null && !IDENTIFIER.matcher(m.getAlias()).matches()) {
				return String.format("Alias \"%s\" of region %s is not a valid identifier.", m.getAlias(), m.getName()); //$NON-NLS-1$
			}
			if (m.getAlias() != null && !aliases.add(m.getAlias())) {
				return String.format("Alias %s is used twice.", m.getAlias()); //$NON-NLS-1$
			}
			if (m.getLocation() < 0 || m.getSize() <= 0) {
				return String.format("Region %s needs a location of at least 0 and a size above 0.", m.getName()); //$NON-NLS-1$
			}
		}
		// Sorting by location means any overlap shows up between neighbours: A at 0x0 with size
		// 0x100 and B at 0x80 give 0x100 > 0x80. A region ending exactly where the next one starts
		// is allowed.
		final List<ConfigMemory> sorted = new ArrayList<ConfigMemory>(memories);
		sorted.sort(Comparator.comparingLong(ConfigMemory::getLocation));
		for (int i = 1; i < sorted.size(); i++) {
			final ConfigMemory below = sorted.get(i - 1);
			if (below.getLocation() + below.getSize() > sorted.get(i).getLocation()) {
				return String.format("Regions %s and %s overlap.", below.getName(), sorted.get(i).getName()); //$NON-NLS-1$
			}
		}
		return null;
	}

	/** The map changed: the table shows it again and it is checked. */
	@Override
	public void changedEvent(final TableViewer tableViewer, final Object... args) {
		tableViewer.setInput(memories.toArray(new ConfigMemory[0]));
		validConfigurationEvent(tableViewer, validate());
	}

	@Override
	public void validConfigurationEvent(final TableViewer tableViewer, final String errmsg) {
		showError(errmsg);
		// validConfigurationEvent is public, and before the button bar exists getButton returns
		// null.
		if (getButton(IDialogConstants.OK_ID) != null) {
			getButton(IDialogConstants.OK_ID).setEnabled(errmsg == null);
		}
	}

	/** Shows the fault in place of the dialog's message; null shows the message again. */
	private void showError(final String error) {
		messageLabel.setText(error == null ? message : error);
		// A null foreground returns the label to its default colour.
		messageLabel.setForeground(error == null ? null
				: messageLabel.getDisplay().getSystemColor(SWT.COLOR_DARK_RED));
	}

	@Override
	protected void okPressed() {
		// Cancel skips this, so the configuration and flashDriver stay exactly as they were given.
		configInfo.setConfigMemory(memories.toArray(new ConfigMemory[0]));
		final String driver = driverText.getText().trim();
		flashDriver = driver.isEmpty() ? null : driver;
		super.okPressed();
	}

	/** The configuration given, holding the edited memory map once OK was pressed. */
	public ConfigInfo getConfigInfo() {
		return configInfo;
	}

	/** The default flash driver, null when none; the one given unless OK was pressed. */
	public String getFlashDriver() {
		return flashDriver;
	}

	/** In-place editing of one column: a choice for the type, text for the others. */
	private class RegionEditingSupport extends EditingSupport {
		private final int column;
		private final CellEditor editor;

		RegionEditingSupport(final int column) {
			super(viewer);
			this.column = column;
			// The type column uses a read-only combo over TYPES whose value is the chosen item's
			// index; every other column edits text.
			if (column == 0) {
				editor = new ComboBoxCellEditor(viewer.getTable(), TYPES, SWT.READ_ONLY);
			} else {
				editor = new TextCellEditor(viewer.getTable());
			}
		}

		@Override
		protected CellEditor getCellEditor(final Object element) {
			return editor;
		}

		/** The driver belongs to flash regions only. */
		@Override
		protected boolean canEdit(final Object element) {
			// Column 5 is the driver, so it can be edited only on flash regions.
			return column != 5 || ((ConfigMemory) element).isFlash();
		}

		@Override
		protected Object getValue(final Object element) {
			if (column == 0) {
				// The combo's index: 0 for flash, 1 for anything else.
				return Integer.valueOf(((ConfigMemory) element).getType() == ConfigMemory.FLASH ? 0 : 1);
			}
			// Text editors start from the text the cell shows.
			return labels.getColumnText(element, column);
		}

		@Override
		protected void setValue(final Object element, final Object value) {
			final ConfigMemory m = (ConfigMemory) element;
			if (column == 0) {
				// A negative index means no item was chosen, and the region is left unchanged.
				if (((Integer) value).intValue() < 0) {
					return;
				}
				m.setType(((Integer) value).intValue() == 0 ? ConfigMemory.FLASH : ConfigMemory.RAM);
				if (m.isRAM()) {
					// A region turned into RAM loses its driver, because column 5 can no longer be
					// edited to clear it.
					m.getAdditionalProperties().remove(ConfigMemoryLabelProvider.DRIVER);
				}
				changedEvent(viewer, m);
				return;
			}
			final String text = ((String) value).trim();
			try {
				switch (column) {
				case 1:
					m.setName(text);
					break;
				case 2:
					// A blank alias becomes null, so the alias checks in validate skip it.
					m.setAlias(text.isEmpty() ? null : text);
					break;
				case 3:
					// Long.decode accepts decimal, 0x, 0X or # hex and a leading 0 for octal:
					// "0x8000" gives 32768 and "010" gives 8; "-1" is parsed and then rejected by
					// validate.
					m.setLocation(Long.decode(text).longValue());
					break;
				case 4:
					m.setSize(Long.decode(text).longValue());
					break;
				default:
					if (text.isEmpty()) {
						m.getAdditionalProperties().remove(ConfigMemoryLabelProvider.DRIVER);
					} else {
						m.getAdditionalProperties().setProperty(ConfigMemoryLabelProvider.DRIVER, text);
					}
				}
			} catch (final NumberFormatException e) {
				// The number is not taken; the map stays valid, so only the message tells.
				changedEvent(viewer, m);
				// This must come after changedEvent, whose validation would otherwise put the
				// normal message back over this one; OK stays as validate left it.
				showError(String.format("%s is not a number (decimal, or hexadecimal with 0x).", text)); //$NON-NLS-1$
				return;
			}
			changedEvent(viewer, m);
		}
	}
}
