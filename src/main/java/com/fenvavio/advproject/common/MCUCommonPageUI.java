/*
 * Builds an Eclipse Forms page where the user picks one target MCU part from the chip-vendor
 * databases and sees its compiler core name, default flash driver and memory layout.
 * createContents runs three steps in order. initProperties seeds the owner's properties from the
 * current TargetConfig. createControls builds one VendorPackageSelector per database, the preserve
 * checkboxes, the memory table and the Edit and Refresh buttons. initUI then reselects the stored
 * part. When the user picks a part, the validator may ask for confirmation, the listener clears
 * the other selectors, and setVP switches the TargetConfig, optionally carrying the memory layout
 * across. dialogChanged then writes the page state back through the owner's string properties,
 * which are the only state the page shares with its host.
 */
package com.fenvavio.advproject.common;

import com.fenvavio.advproject.Activator;
import com.fenvavio.advproject.preferences.IAdvprojectConstants;
import com.fenvavio.config.database.ChipVendor;
import com.fenvavio.config.database.ConfigInfo;
import com.fenvavio.config.database.ConfigMemory;
import com.fenvavio.config.database.ConfigMemoryContentProvider;
import com.fenvavio.config.database.ConfigMemoryFakeTooltipProvider;
import com.fenvavio.config.database.ConfigMemoryLabelProvider;
import com.fenvavio.config.database.IVendorPackageListener;
import com.fenvavio.config.database.IVendorPackageSelectionChangeValidator;
import com.fenvavio.config.database.TargetConfig;
import com.fenvavio.config.database.VendorPackageSelector;
import com.fenvavio.config.database.editor.ConfigMemoryEditorDialog;
import com.fenvavio.config.database.partssupport.AbstractChipConfigurationDatabase;
import com.fenvavio.config.database.partssupport.PartSupportConfiguration;
import com.fenvavio.config.info.InfolistDB;
import com.fenvavio.utils.general.ReflectionUtils;
import com.fenvavio.utils.general.Reporter;
import com.fenvavio.utils.general.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ResourceListSelectionDialog;
import org.eclipse.ui.forms.events.ExpansionAdapter;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

public class MCUCommonPageUI {
	/**
	 * File picker whose filter text starts out as a given pattern; callers set the pattern with
	 * setPattern before open(), because create() copies myPattern into the dialog's filter field.
	 */
	class MyResourceListSelectionDialog extends ResourceListSelectionDialog {
		String myPattern;

		MyResourceListSelectionDialog(final Shell shell,
				final IContainer container, final int typeMask) {
			super(shell, container, typeMask);
		}

		@Override
		public void create() {
			super.create();

			// The base dialog keeps its filter Text in a private field, so it is fetched by the
			// name "pattern" through ReflectionUtils after super.create() has built the dialog's
			// controls.
			final Text pattern = (Text) getField("pattern");
			pattern.setText(myPattern);
		}

		private Object getField(final String fieldName) {
			return ReflectionUtils.getField(ResourceListSelectionDialog.class,
					this, fieldName);
		}

		void setPattern(final String pattern) {
			myPattern = pattern;
		}
	}

	/**
	 * Cache of the six memory column titles; it stays null until getMemoryTitles first builds it
	 * from the message bundle.
	 */
	private static String[] memoryColumnTitles = null;
	/**
	 * Relative column widths of the memory table, one per title; they add up to 102, so the first
	 * column gets about 10/102 of the width.
	 */
	public static final int[] memoryWeights = { 10, 18, 18, 18, 18, 20 };
	/**
	 * Insertion index for each column; positions 0 to 5 keep the columns in title order.
	 */
	public static final int[] memoryColumns = { 0, 1, 2, 3, 4, 5 };

	/**
	 * Returns the same cached array on every call after the first, so callers share it and must
	 * not change its elements.
	 */
	public static String[] getMemoryTitles() {
		if (memoryColumnTitles == null) {
			/*
			 * Create and initialize the array of memory column titles from the
			 * resources bundle.
			 */
			final String[] memoryTitles = {
					Messages.getString("MCUCommonPageUI.0"),
					Messages.getString("MCUCommonPageUI.1"),
					Messages.getString("MCUCommonPageUI.1a"),
					Messages.getString("MCUCommonPageUI.2"),
					Messages.getString("MCUCommonPageUI.3"),
					Messages.getString("MCUCommonPageUI.3a") }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$  //$NON-NLS-5$  //$NON-NLS-6$
			memoryColumnTitles = memoryTitles;
		}
		return memoryColumnTitles;
	}

	/**
	 * Shared by all instances and bound to the default display when the class loads;
	 * createMemoryDetails builds its widgets with this toolkit.
	 */
	protected static FormToolkit toolkit = new FormToolkit(Display.getDefault());

	private ScrolledForm form;
	private Composite mainComp;
	private final IMCUPageCallbacks owner;
	/**
	 * One entry per chip-vendor database, mapping its selector to its section. HashMap iteration
	 * order is unspecified, which is acceptable because deselect leaves at most one selector with
	 * a selection.
	 */
	private final Map<VendorPackageSelector, Section> vpsList = new HashMap<VendorPackageSelector, Section>();
	/**
	 * Part and database matched by initControls from the stored vendor and chip; Refresh reapplies
	 * them and performDefaults restores the part. Both stay null if no database matched.
	 */
	private ChipVendor defaultSelection;
	private AbstractChipConfigurationDatabase defaultDBSelection;
	private Label gccText;
	private Label flashDriverLabel;
	private Section memorySection;
	/**
	 * Flash driver name shown in flashDriverLabel and written to the "flashdriver" property; it
	 * comes from the TargetConfig, from setVP or from the memory editor.
	 */
	private String flashDriver;
	private TableViewer memoryTable;
	/**
	 * Fixed at construction; decides whether the preserve-project-configuration checkbox starts
	 * enabled.
	 */
	private final boolean preserveConfigurationEnabled;
	/**
	 * When true, setVP exports the current memory layout before a part switch and imports it into
	 * the new part.
	 */
	protected boolean preserveMemory = true;
	/**
	 * isCleanStorage returns the negation of this flag.
	 */
	protected boolean preserveConfiguration = false;
	private Button editButton;
	private Button refreshButton;
	private Button btnCfg;

	/**
	 * Only stores the owner and the flag; no widgets exist until createContents runs, and all
	 * properties and TargetConfig access go through the owner.
	 */
	public MCUCommonPageUI(final IMCUPageCallbacks owner,
			IPreferenceStore store, boolean preserveConfigurationEnabled) {
		this.owner = owner;
		this.preserveConfigurationEnabled = preserveConfigurationEnabled;
	}

	/**
	 * Returns theArray itself if toAdd is already present, otherwise a new array one element
	 * longer with toAdd at the end. For example, {"a","b"} plus "c" gives {"a","b","c"}, while
	 * plus "a" returns the same instance. toAdd must be non-null because equals is called on it;
	 * null elements in theArray are tolerated.
	 */
	String[] addToArray(final String[] theArray, final String toAdd) {
		for (final String current : theArray) {
			if (toAdd.equals(current)) {
				return theArray;
			}
		}

		final String[] array = new String[theArray.length + 1];
		System.arraycopy(theArray, 0, array, 0, theArray.length);
		array[theArray.length] = toAdd;
		return array;
	}

	/**
	 * The Add button exists only when the P_ADD_CHIP_DESCRIPTIONS preference is true. Its presence
	 * changes the child count that createControls checks for an odd number.
	 */
	private void createAddButton(final Composite cfgGroup) {
		if (!Activator
				.getDefault()
				.getPreferenceStore()
				.getBoolean(IAdvprojectConstants.P_ADD_CHIP_DESCRIPTIONS)) {
			return;
		}
		final Button result = new Button(cfgGroup, SWT.PUSH);
		result.setText("Add..."); //$NON-NLS-1$
		result.setToolTipText("Add new target from chip description"); //$NON-NLS-1$
		// Default selection and normal selection both open the same file picker.
		result.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(final SelectionEvent e) {
				handleAddButton(e);
			}

			@Override
			public void widgetSelected(final SelectionEvent e) {
				handleAddButton(e);
			}
		});
	}

	/**
	 * The order matters: initProperties must write vendor, chip and gccname before createControls
	 * and initControls read them to preselect the stored part.
	 */
	public Control createContents(final Composite parent) {
		initProperties();
		final Composite contents = createControls(parent);
		initUI();
		return contents;
	}

	/**
	 * True when the user has not ticked "Preserve project configuration".
	 */
	public boolean isCleanStorage() {
		return !this.preserveConfiguration;
	}

	/**
	 * Must be called only after properties are set!
	 */
	private Composite createControls(final Composite composite) {
		// This local toolkit hides the static one; createMemoryDetails uses the static toolkit.
		// It is disposed with the form.
		final FormToolkit toolkit = new FormToolkit(composite.getDisplay());
		form = toolkit.createScrolledForm(composite);
		form.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(final DisposeEvent e) {
				toolkit.dispose();
			}
		});
		form.setImage(Activator.getDefault().getImage(Activator.IMG_NXP_LOGO_48));
		// The form body uses two equal-width columns, so database sections sit two to a row and
		// wider items set a colspan of 2.
		form.setLayout(new TableWrapLayout());
		mainComp = form.getBody();
		TableWrapLayout layout = new TableWrapLayout();
		layout.numColumns = 2;
		layout.makeColumnsEqualWidth = true;
		mainComp.setLayout(layout);
		mainComp.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB,
				TableWrapData.FILL_GRAB));
		form.setText("Available parts"); //$NON-NLS-1$
		toolkit.decorateFormHeading(form.getForm());
		// One expanded section per database, each capped at 250 pixels high and holding its own
		// selector.
		for (final AbstractChipConfigurationDatabase db : PartSupportConfiguration
				.getInstance().getChipVendorDatabases()) {
			final Section section = toolkit.createSection(mainComp,
					ExpandableComposite.TITLE_BAR
							| Section.DESCRIPTION
							| ExpandableComposite.EXPANDED);
			section.addExpansionListener(new ExpansionAdapter() {
				@Override
				public void expansionStateChanged(final ExpansionEvent e) {
					// Reflowing makes the scrolled form recompute its size when a section opens or
					// closes.
					form.reflow(true);
				}
			});

			final TableWrapData layoutData = new TableWrapData(
					TableWrapData.FILL_GRAB, TableWrapData.FILL_GRAB);
			layoutData.maxHeight = 250;
			section.setLayoutData(layoutData);
			section.setText(db.getName());
			section.setDescription(db.getDescription());
			section.setExpanded(true);
			final Composite sectionClient = toolkit.createComposite(section);
			sectionClient.setLayout(new GridLayout());
			sectionClient.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB,
					TableWrapData.FILL_GRAB));
			final VendorPackageSelector vps = new VendorPackageSelector(
					sectionClient, db);
			// Runs before a selection change is applied; returning false cancels it. It allows the
			// change without asking when no part is set yet or when the new part equals the stored
			// one. It blocks a picked entry that has no chip. Otherwise it asks the user.
			vps.addSelectionChangeValidator(new IVendorPackageSelectionChangeValidator() {

				@Override
				public boolean allowSelectionChange(final ChipVendor current,
						final IStructuredSelection selection) {
					// If no part has been previously selected allow not to
					// display dialog
					if (getTargetConfig().getVendorPackage() == null) {
						return true;
					}

					if (!selection.isEmpty()) {
						final ChipVendor cv = (ChipVendor) selection
								.getFirstElement();
						if (cv.getChip() == null) {
							return false; // avoid errors on invalid selection
						}
					}
					// Avoid questions on first user selection or when current
					// selection equal previous selection
					if (getTargetConfig().getVendorPackage().equals(current)
							|| current == null
							|| current.equals(getTargetConfig()
									.getVendorPackage())) {
						return true;
					}

					final Display display = Display.getDefault();
					final Shell shell = display.getActiveShell();
					final String TITLE = "MCUXpresso IDE"; //$NON-NLS-1$
					final String QUESTION = "Changing selected MCU to a different one will modify project settings and may prevent successfull project building and debugging.\nAre you sure?"; //$NON-NLS-1$
					// The answer also sets whether the preserve-project-configuration checkbox is
					// enabled: enabled after a confirmed switch, disabled after a declined one.
					boolean doIt = MessageDialog.openQuestion(shell, TITLE,
							QUESTION);
					btnCfg.setEnabled(doIt);

					return doIt;
				}

			});
			// After a change, the other selectors are cleared so only one part stays selected. The
			// chip is then applied to the target, and the properties, memory included, are written
			// back.
			vps.addTargetChangedListener(new IVendorPackageListener() {
				@Override
				public void selectionChanged(final ChipVendor chip) {
					deselect(vps);
					setVP(chip, db, getTargetConfig());
					setFlashDriverText();
					dialogChanged(true);
				}

			});
			// Registers the selector for deselect, dialogChanged and initControls.
			vpsList.put(vps, section);
			section.setClient(sectionClient);
		}

		createAddButton(mainComp);

		// Starts the GCC name on a row of its own: a row cut short before the two-column rows
		// below leaves a hole that TableWrapLayout cannot lay out.
		if (mainComp.getChildren().length % 2 != 0) {
			toolkit.createLabel(mainComp, ""); //$NON-NLS-1$
		}
		final Label label = toolkit.createLabel(mainComp,
				Messages.getString("MCUCommonPageUI.11")); //$NON-NLS-1$
		label.setLayoutData(new TableWrapData(TableWrapData.FILL,
				TableWrapData.FILL_GRAB));
		gccText = toolkit.createLabel(mainComp, ""); //$NON-NLS-1$
		gccText.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB,
				TableWrapData.FILL_GRAB));
		// Losing focus writes the properties without re-serializing the memory table.
		gccText.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(final FocusEvent e) {
			}

			@Override
			public void focusLost(final FocusEvent e) {
				dialogChanged(false);
			}
		});

		// TableWrapData(align, valign, rowspan 1, colspan 2) lets the checkbox panel span both
		// form columns.
		final Composite preserveComp = new Composite(mainComp, SWT.NONE);
		preserveComp.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB,
				TableWrapData.FILL_GRAB, 1, 2));
		preserveComp.setLayout(new TableWrapLayout());

		final Button btnMem = new Button(preserveComp, SWT.CHECK);
		btnMem.setText("Preserve memory configuration"); //$NON-NLS-1$
		btnMem.setToolTipText("Select option before switching to another MCU, in order to preserve your memory configuration."); //$NON-NLS-1$
		btnMem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				preserveMemory = btnMem.getSelection();
			}
		});

		// The checkbox starts from the field's value, and the listener above keeps the field in
		// step with it.
		btnMem.setSelection(preserveMemory);
		btnMem.setEnabled(true);

		btnCfg = new Button(preserveComp, SWT.CHECK);
		btnCfg.setText("Preserve project configuration"); //$NON-NLS-1$
		btnCfg.setToolTipText("Select option when switching to another MCU, in order to preserve your project configuration."); //$NON-NLS-1$
		btnCfg.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				preserveConfiguration = btnCfg.getSelection();
			}
		});

		btnCfg.setSelection(preserveConfiguration);
		// Starts from the constructor flag; the selection validator may change it later.
		btnCfg.setEnabled(preserveConfigurationEnabled);
		toolkit.adapt(preserveComp);

		createMemoryDetails(mainComp);

		// The Refresh button is parented to the outer composite, not the form body, so it sits
		// outside the scrolled form; its GridData assumes that composite uses a GridLayout.
		createRefreshButton(composite);
		mainComp.setVisible(true);
		return form;
	}

	/**
	 * Clears every selector except the given one, compared with equals.
	 */
	protected void deselect(final VendorPackageSelector selected) {
		for (final VendorPackageSelector s : vpsList.keySet()) {
			if (!s.equals(selected)) {
				s.setSelection(StructuredSelection.EMPTY);
			}
		}
	}

	/**
	 * Opens the memory editor on a working copy, so the stored configuration changes only when the
	 * user presses OK.
	 */
	private void createEditButton(final Composite parent) {
		editButton = new Button(parent, SWT.PUSH);
		editButton.setText("Edit..."); //$NON-NLS-1$
		editButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(final SelectionEvent e) {
			}

			@Override
			public void widgetSelected(final SelectionEvent e) {
				// asyncExec defers opening the dialog until the current selection event has been
				// handled.
				e.display.asyncExec(new Runnable() {
					@Override
					public void run() {
						final ConfigInfo wc = getTargetConfig().getInfolistDB()
								.getConfigInfoWorkingCopy();
						final ConfigMemoryEditorDialog cmed = new ConfigMemoryEditorDialog(
								e.display.getActiveShell(), getTargetConfig()
										.getProject(), wc, flashDriver);
						// On OK, the working copy replaces the stored info, the table reloads from
						// it, the editor's flash driver is taken, and the properties are rewritten
						// with the memory. Cancel leaves everything as it was.
						if (cmed.open() == Dialog.OK) {
							getTargetConfig().getInfolistDB()
									.setConfigInfoFromWorkingCopy(
											cmed.getConfigInfo());
							memoryTable.setInput(getTargetConfig()
									.getInfolistDB().getConfigInfo()
									.getConfigMemory());
							flashDriver = cmed.getFlashDriver();
							setFlashDriverText();
							dialogChanged(true);
						}
					}
				});
			}
		});
	}

	/**
	 * Builds the memory section with the static toolkit: a flash-driver label, a table of six
	 * weighted columns and the Edit button; the section spans both form columns.
	 */
	private Composite createMemoryDetails(final Composite detailsComp) {
		memorySection = toolkit.createSection(detailsComp,
				ExpandableComposite.TITLE_BAR | ExpandableComposite.EXPANDED);
		memorySection.addExpansionListener(new ExpansionAdapter() {
			@Override
			public void expansionStateChanged(final ExpansionEvent e) {
				form.reflow(true);
			}
		});

		final TableWrapData layoutData = new TableWrapData(TableWrapData.FILL_GRAB,
				TableWrapData.FILL_GRAB);
		layoutData.maxHeight = 250;
		layoutData.colspan = 2;
		memorySection.setLayoutData(layoutData);
		memorySection.setText(Messages.getString("MCUCommonPageUI.12")); //$NON-NLS-1$
		memorySection.setExpanded(true);
		final Composite memoryGroup = toolkit.createComposite(memorySection);
		memoryGroup.setLayout(new GridLayout());
		memoryGroup.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB,
				TableWrapData.FILL_GRAB));
		flashDriverLabel = new Label(memoryGroup, SWT.PUSH);
		flashDriverLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
				true));
		final Composite memoryComp = new Composite(memoryGroup, SWT.NONE);
		final GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		// The 150-by-200 size hint and minimum keep the table usable inside a section capped at
		// 250 pixels.
		gd.minimumHeight = 150;
		gd.heightHint = 150;
		gd.minimumWidth = 200;
		gd.widthHint = 200;
		memoryComp.setLayoutData(gd);
		final TableColumnLayout layout = new TableColumnLayout();
		memoryComp.setLayout(layout);
		memoryTable = new TableViewer(memoryComp, SWT.H_SCROLL | SWT.V_SCROLL
				| SWT.BORDER);
		final Table table = memoryTable.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		final String[] memoryTitles = getMemoryTitles();
		final int[] memoryWeights = getMemoryWidths();
		// Titles, weights and column indexes are read in parallel, so all three arrays must have
		// the same length, currently 6.
		for (int loopIndex = 0; loopIndex < memoryTitles.length; loopIndex++) {
			final TableViewerColumn tvc = new TableViewerColumn(memoryTable,
					SWT.NONE, memoryColumns[loopIndex]);
			final TableColumn tc = tvc.getColumn();
			tc.setText(memoryTitles[loopIndex]);
			tc.setResizable(true);
			// Each weight also serves as the minimum width in pixels; for example, the first
			// column has weight 10 and is at least 10 pixels wide.
			layout.setColumnData(tc, new ColumnWeightData(
					memoryWeights[loopIndex], memoryWeights[loopIndex], true));
		}
		memoryTable.setColumnProperties(memoryTitles);
		memoryTable.setContentProvider(new ConfigMemoryContentProvider());
		memoryTable.setLabelProvider(new ConfigMemoryLabelProvider());
		new ConfigMemoryFakeTooltipProvider(memoryTable); // enables tooltips
		createEditButton(memoryGroup);
		memorySection.setClient(memoryGroup);
		return memoryGroup;
	}

	/**
	 * Returns the shared static array, not a copy.
	 */
	public static int[] getMemoryWidths() {
		return memoryWeights;
	}

	/**
	 * Reapplies the part matched at startup if one was found, reloads the target cache, resets the
	 * table from the reloaded info and writes the properties with the memory.
	 */
	private void createRefreshButton(final Composite parent) {
		refreshButton = new Button(parent, SWT.PUSH);
		refreshButton.setText("Refresh MCU Cache"); //$NON-NLS-1$
		refreshButton.setLayoutData(new GridData(SWT.RIGHT, SWT.NONE, true,
				true, 1, 1));
		refreshButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(final SelectionEvent e) {
			}

			@Override
			public void widgetSelected(final SelectionEvent e) {
				if (defaultSelection != null && defaultDBSelection != null) {
					setVP(defaultSelection, defaultDBSelection,
							getTargetConfig());
					setFlashDriverText();
				}
				getTargetConfig().refreshTargetCache();
				memoryTable.setInput(getTargetConfig().getInfolistDB()
						.getConfigInfo().getConfigMemory());
				dialogChanged(true);
			}
		});
	}

	/**
	 * Writes the page state into the owner's properties. When memoryConfig is true and the table
	 * input is a ConfigMemory array, the memory is serialized to XML along with the flash driver.
	 * gccname comes from the label, and vendor and chip come from the first selector with a
	 * selection. It then updates the Edit button and the section title.
	 */
	private void dialogChanged(final boolean memoryConfig) {
		if (memoryConfig) {
			final Object object = memoryTable.getInput();
			if (object instanceof ConfigMemory[]) {
				final ConfigMemory[] configMemory = (ConfigMemory[]) object;
				setProperty("memoryConfig", //$NON-NLS-1$
						ConfigMemory.toXML(configMemory));

				setProperty("flashdriver", //$NON-NLS-1$
						flashDriver); // default flash driver
			}
		}
		// Writes linkerscript back with its own current value, so the owner receives it on every
		// change.
		setProperty("linkerscript", //$NON-NLS-1$
				getProperty("linkerscript")); //$NON-NLS-1$
		setProperty("gccname", gccText.getText()); //$NON-NLS-1$
		for (final VendorPackageSelector vps : vpsList.keySet()) {
			if (!vps.getSelection().isEmpty()) {
				setProperty("vendor", vps //$NON-NLS-1$
						.getSelectedChip().getVendor());
				setProperty("chip", //$NON-NLS-1$
						vps.getSelectedChip().getChip());
				break;
			}
		}
		// parseBoolean treats null or anything other than "true" (any case) as false, so a missing
		// flag counts as a normal project.
		final String flag = getProperty("isLibProject"); //$NON-NLS-1$
		final boolean isLibProject = Boolean.parseBoolean(flag);
		try {
			// Editing is allowed only for non-library projects whose chip does not come from a
			// local chip file.
			enableEditButton(!isLibProject
					&& getTargetConfig().getLocalChipFile() == null);
			// Both message keys are used as format strings with the chip name as the argument; the
			// ".mod" key is used once the memory has been edited.
			if (getTargetConfig().getInfolistDB().getConfigInfo()
					.wasEdited()) {
				memorySection.setText(String.format(Messages
						.getString("MCUCommonPageUI.12.mod"), //$NON-NLS-1$
						getTargetConfig().getVendorPackage().getChip()));
			} else {
				memorySection.setText(String.format(Messages
						.getString("MCUCommonPageUI.12"), //$NON-NLS-1$
						getTargetConfig().getVendorPackage().getChip()));
			}
		} catch (final Exception e) {
			// target configuration may not be initialized yet
		}
	}

	/**
	 * Guards against calls made before createMemoryDetails has created the button.
	 */
	private void enableEditButton(final boolean enabled) {
		if (editButton != null) {
			editButton.setEnabled(enabled);
		}
	}

	private String getProperty(final String key) {
		return owner.getProperty(key);
	}

	/**
	 * Fetched from the owner on every call, never cached, so a replaced TargetConfig is picked up.
	 */
	private TargetConfig getTargetConfig() {
		return owner.getTargetConfig();
	}

	/**
	 * Lets the user pick a workspace XML file and registers it as a chip entry through its
	 * portable path. Only a single IResource result is accepted. Afterwards the selectors are
	 * rebuilt and the properties are written without the memory; failures are reported through
	 * Activator.
	 */
	private void handleAddButton(final SelectionEvent evt) {
		final MyResourceListSelectionDialog dialog = new MyResourceListSelectionDialog(
				evt.display.getActiveShell(), ResourcesPlugin.getWorkspace()
						.getRoot(), IResource.FILE);
		dialog.setTitle("Add chip description from XML"); //$NON-NLS-1$
		dialog.setPattern("*.xml"); //$NON-NLS-1$
		if (dialog.open() == Dialog.OK) {
			final Object[] result = dialog.getResult();
			if (result != null && result.length == 1
					&& result[0] instanceof IResource) {
				final IResource resource = (IResource) result[0];
				try {
					getTargetConfig().addChipEntry(
							resource.getFullPath().toPortableString());
					initControls();
					dialogChanged(false);
				} catch (final Exception e) {
					Activator.getDefault().reportException((e));
				}
			}
		}
	}

	/**
	 * Empties each selector's input, then selects the stored vendor and chip part in a selector
	 * whose database has the same class as the part's database and whose matchPart accepts it. The
	 * defaults change only on a match, so they keep earlier values otherwise; if several selectors
	 * match, the last one iterated wins.
	 */
	private void initControls() {
		for (final VendorPackageSelector vps : vpsList.keySet()) {
			vps.setInput(new Object[] {});

			String chip = getProperty("chip"); //$NON-NLS-1$
			final String vendor = getProperty("vendor"); //$NON-NLS-1$
			ChipVendor vp = PartSupportConfiguration.getInstance()
					.findChipVendor(vendor, chip, getTargetConfig().getProject());
			AbstractChipConfigurationDatabase db = vps.getDataBase();
			if (vp != null
					&& db.getClass().equals(vp.getDb().getClass())
					&& db.matchPart(getTargetConfig().getProject(), vp)) {
				vps.setSelection(vp);
				defaultSelection = vp;
				defaultDBSelection = db;
			}
		}
		setFlashDriverText();
	}

	/**
	 * gccname comes from the vendor package's "core" entry through Utils.getGCCName when present,
	 * otherwise from the processor name in ConfigInfo; it is not set at all when there is no
	 * InfolistDB. flashDriver keeps its previous value when the target has none.
	 */
	private void initProperties() {
		final TargetConfig targetConfig = getTargetConfig();

		final InfolistDB infoDB = targetConfig.getInfolistDB();
		if (infoDB != null) {
			final ConfigInfo info = infoDB.getConfigInfo();
			if (targetConfig.getVendorPackage() != null) {
				final Map<String, String> map = targetConfig.getVendorPackage()
						.load(targetConfig.getProject());
				final String key = "core"; //$NON-NLS-1$
				if (map.containsKey(key)) {
					setProperty("gccname", //$NON-NLS-1$
							Utils.getGCCName(map.get(key)));
				} else {
					setProperty("gccname", //$NON-NLS-1$
							info.getProcessorGCCName());
				}
			} else {
				setProperty("gccname", //$NON-NLS-1$
						info.getProcessorGCCName());
			}
		}

		if (getTargetConfig() != null
				&& getTargetConfig().getFlashDriver() != null) {
			flashDriver = getTargetConfig().getFlashDriver();
		}

		// vendor and chip are written only when a part is set, so initControls has nothing to
		// preselect otherwise.
		if (targetConfig.getVendorPackage() != null) {
			setProperty("vendor", //$NON-NLS-1$
					targetConfig.getVendorPackage().getVendor());
			setProperty("chip", //$NON-NLS-1$
					targetConfig.getVendorPackage().getChip());
		}
	}

	private void initUI() {
		initControls();
	}

	/**
	 * Requires a part matched earlier by initControls, because defaultSelection is dereferenced
	 * here. It restores that part on the target and in the properties, then reselects it and shows
	 * the page.
	 */
	public void performDefaults() {
		getTargetConfig().setVendorPackage(defaultSelection);
		setProperty("vendor", //$NON-NLS-1$
				defaultSelection.getVendor());
		setProperty("chip", //$NON-NLS-1$
				defaultSelection.getChip());
		initUI();
		setVisible(true);
	}

	public String getFlashDriver() {
		return flashDriver;
	}

	/**
	 * A null driver shows as an empty name, which gives "Default flash driver: ".
	 */
	private void setFlashDriverText() {
		String name = flashDriver;
		if (name == null) {
			name = new String();
		}
		flashDriverLabel.setText(String.format(
				"Default flash driver: %s", name)); //$NON-NLS-1$

		// Forces re-layout of the parent to fit the new text
		flashDriverLabel.getParent().layout();
	}

	private void setProperty(final String key, final String value) {
		owner.setProperty(key, value);
	}

	/**
	 * Reinitializes the selectors on every call; the parent is always shown, and only mainComp
	 * follows the argument.
	 */
	public void setVisible(final boolean visible) {
		initControls();
		mainComp.getParent().setVisible(true);
		mainComp.setVisible(visible);
	}

	/**
	 * Switches the target to the chosen part and refreshes the gcc label, the flash driver and the
	 * memory table from the new configuration. Memory is carried across only when preserveMemory
	 * is set. If the new configuration is empty, an internal error is reported and the label,
	 * driver and table keep their old values.
	 */
	private void setVP(final ChipVendor chip,
			final AbstractChipConfigurationDatabase db, final TargetConfig targetConfig) {
		ByteArrayOutputStream out = null;
		if (preserveMemory) {
			try {
				out = new ByteArrayOutputStream();
				targetConfig.getInfolistDB().getConfigInfo().exportMemory(out);
			} catch (final Exception e) {
				Reporter.log(e);
			}
		}

		// The export above runs before this switch, so the buffer holds the memory of the part in
		// use before the change. Reselecting the same part skips the import and the cache refresh,
		// but the steps below still run.
		if (targetConfig.getVendorPackage() == null
				|| !targetConfig.getVendorPackage().equals(chip)) {
			targetConfig.setVendorPackage(chip);
			if (preserveMemory) {
				final ByteArrayInputStream in = new ByteArrayInputStream(
						out.toByteArray());
				targetConfig.getInfolistDB().getConfigInfo()
						.importMemory(in, targetConfig.getProjectName());
			}

			targetConfig.refreshTargetCache();
		}

		final InfolistDB infoDB = targetConfig.getInfolistDB();
		final ConfigInfo configInfo = infoDB.getConfigInfo();
		if (configInfo.isEmpty()) {
			Activator.getDefault().reportError(String.format(
					"Internal: %s: configInfo is empty", //$NON-NLS-1$
					getClass().getSimpleName()));
			return;
		}

		flashDriver = targetConfig.getFlashDriver();

		final Map<String, String> map = targetConfig.getVendorPackage().load(
				targetConfig.getProject());
		final String key = "core"; //$NON-NLS-1$
		// As in initProperties, the "core" entry of the vendor package wins over the processor
		// name from ConfigInfo.
		if (map.containsKey(key)) {
			gccText.setText(Utils.getGCCName(map.get(key)));
		} else {
			gccText.setText(configInfo.getProcessorGCCName());
		}

		// The null check lets setVP run before createMemoryDetails has built the table.
		if (memoryTable != null) {
			memoryTable.setInput(configInfo.getConfigMemory());
		}
	}
}
