/*
 * Shows a CDT build option's string list as an editable table of linker input sections, each row
 * holding a description, a memory region and a section type. init takes the project from the
 * option's applicability calculator, finds its target configuration and builds the controls.
 * doLoad parses the option's strings into the shared input list and gives that list to the viewer.
 * The toolbar buttons edit the list in place and then call changeValue, which serializes it
 * through the factory and writes it back into the option. The region choices are collected into
 * memBlocks from the target configuration's memories before the region combo is created.
 */
package com.fenvavio.advproject.custom.memory;

import com.fenvavio.advproject.Activator;
import com.fenvavio.config.database.ConfigMemory;
import com.fenvavio.config.database.TargetConfig;
import com.fenvavio.utils.general.Reporter;
import com.fenvavio.utils.gui.CustomActivatedComboBoxCellEditor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IOptionApplicability;
import org.eclipse.cdt.managedbuilder.ui.properties.ICustomBuildOptionEditor;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Section field editor
 * 
 */

public class SectionsFieldEditor extends FieldEditor implements ICustomBuildOptionEditor  {

	private static final String	LABEL	= "Extra linker script input sections";
	private static final String TOOLTIP = "Additional linker script input sections to be added into generated linker script";

	/**
	 * Converts between the option's strings and the row objects in both directions; it keeps no
	 * state between calls.
	 */
	private SectionsInfoFactory factory = new SectionsInfoFactory();

	// Column
	public static final String [] COLUMN_TITLES = {
		SectionsInfoType.COLUMN_ISD,
		SectionsInfoType.COLUMN_REGION,
		SectionsInfoType.COLUMN_TYPE
	};
	
	/**
	 * Relative widths for ColumnWeightData, matched to COLUMN_TITLES by index, so the columns
	 * share the table width 40:30:30.
	 */
	private static final int [] COLUMN_BOUNDS = {
		40,
		30,
		30
	};

	// Viewer
	private TableViewer fTableViewer;
	
	/**
	 * Set in init only when the applicability calculator is a SectionsOptionApplies that has
	 * already seen a configuration; while it is null, init returns false.
	 */
	private IProject						fProject;				// current project
	/**
	 * Stays null without a project, and then no region choices are built.
	 */
	private TargetConfig					tc;
	
	private IOption                         option;
	/** Memory blocks **/
	private List<String>                memBlocks       = new ArrayList<>();
	/**
	 * Rows shown by the table. fillList replaces this list on each load, while the add and remove
	 * buttons change it in place, so the viewer must be given the new list after every reload.
	 */
	private List<SectionsInfoType> input           = new ArrayList<>();

    /**
     * Created in getControl; setEnabled uses it, so the controls must exist before that is called.
     */
    private ToolBar bar;

	/**
	 * Builds the controls during init. The project and target configuration must be resolved
	 * before createControl, because building the columns reads tc to fill the region combo.
	 */
	@Override
	public boolean init(IOption option, String extraArgument, String preferenceName, Composite parent) {

		super.init(preferenceName, "");
		
		IOptionApplicability applies = option.getApplicabilityCalculator();
		
		this.option = option;
		
		if (applies instanceof SectionsOptionApplies) {
			this.fProject = ((SectionsOptionApplies) applies).getProject();
		}
		
		if (fProject != null) {
			tc = TargetConfig.findTargetConfig(fProject.getName());
		}
		
		// JFace's FieldEditor.createControl calls doFillIntoGrid, which creates the table through
		// getControl.
		createControl(parent);
		
		if (fProject != null) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * If reading the string list throws, the error is logged and only the entries copied so far
	 * are parsed, which may be none, giving an empty table.
	 */
	private void fillList(IOption option) {
		List<String> prefValue = new ArrayList<String>();
		try {
			String [] values = option.getStringListValue();
			for (String value : values) {
				prefValue.add(value);
			}
		} catch (Exception e) {
			Reporter.log(e);
		}
		// Replaces the list object, so a viewer still holding the old list will not see later
		// edits until setInput is called again.
		input = factory.parse(prefValue);
	}

	
	@Override
	public Control[] getToolTipSources() {
		// No controls are registered as tooltip sources; cell tooltips come from
		// ColumnViewerToolTipSupport instead.
		return null;
	}

	@Override
	public int getNumberOfControls() {
		return 1;
	}

	@Override
	protected void doFillIntoGrid(Composite parent, int numColumns) {
		// numColumns is ignored; getControl makes its two composites span two columns of the
		// parent.
		Control control = getControl(parent);
		control.setFont(parent.getFont());
	}

	@Override
	protected void adjustForNumColumns(int numColumns) {
	}

	@Override
	public void setEnabled(boolean enabled, Composite parent) {
		getLabelControl(parent).setEnabled(enabled);
		if (fTableViewer != null)
			fTableViewer.getTable().setEnabled(enabled);
		this.bar.setEnabled(enabled);
	}

	/**
	 * Order matters: fillList creates a new input list, and setInput then points the viewer at it.
	 */
	@Override
	protected void doLoad() {
		fillList(option);
		fTableViewer.setInput(input);
		refreshValidState();
	}

	@Override
	protected void doLoadDefault() {
		// Defaults are not computed separately; the rows are reloaded from the option's current
		// value.
		doLoad();
	}

	/**
	 * Nothing is left to store, because changeValue writes the option on every edit.
	 */
	@Override
	protected void doStore() {
	}

	/**
	 * Creates control
	 * 
	 * @param parent
	 * 
	 * @return
	 */
	private Control getControl(Composite parent) {

		// Guards against building a second table when getControl runs again.
		if (fTableViewer != null)
			return fTableViewer.getControl();

		// Composite
		Composite composite = new Composite(parent, SWT.NONE);

		// Two columns with no margins: the label on the left and the toolbar on the right.
		GridLayout layout = new GridLayout(2, false);
		layout.marginBottom = 0;
		layout.marginHeight = 0;
		layout.marginLeft = 0;
		layout.marginRight = 0;
		layout.marginTop = 0;
		layout.marginWidth = 0;
		composite.setLayout(layout);

		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		gd.horizontalSpan = 2;
		composite.setLayoutData(gd);
		
		Label label = new Label(composite, SWT.NONE);
		label.setText(LABEL);
		label.setToolTipText(TOOLTIP);
		label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		
		// Tool bar
		bar = new ToolBar(composite, SWT.FLAT);
		// SWT.END pushes the toolbar to the right edge of its cell.
		bar.setLayoutData(new GridData(SWT.END, SWT.FILL, true, false));
		
		// Add entry item
		ToolItem item = new ToolItem(bar, SWT.PUSH);
		item.setImage(Activator.getDefault().getImage("img.add"));
		item.setToolTipText("Add a new section...");
		item.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// New rows take the first memory block and the first type (.data). Without a
				// target configuration or a memory of type 0 or 1 the region is left empty.
				input.add(new SectionsInfoType(generateDefault(), 
						memBlocks.isEmpty() ? "" : memBlocks.get(0), 
						SectionsInfoFactory.TYPES.get(0)));
				fTableViewer.refresh(true);
				changeValue();
			}

			// Tries DEFAULT_ISD with 1, 2, 3 and so on until checkState accepts the value. For
			// example, if rows already use *(.dummySectionName1) and *(.dummySectionName2), the
			// new row gets *(.dummySectionName3).
			private String generateDefault() {
				int count = 1;
				String value = SectionsInfoType.DEFAULT_ISD.replace("%d", String.valueOf(count++));
				while (checkState(value) != null) {
					value = SectionsInfoType.DEFAULT_ISD.replace("%d", String.valueOf(count++));
				}
				return value;
			}
		});

		// Remove selected items
		item = new ToolItem(bar, SWT.PUSH);
		item.setImage(Activator.getDefault().getImage("img.delete"));
		item.setToolTipText("Remove selected section(s)...");
		item.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				ISelection sel = fTableViewer.getSelection();
				if (!sel.isEmpty()) {
					IStructuredSelection selection = (IStructuredSelection) sel;
					// The selected elements are the row objects supplied by the content provider,
					// so the cast is to SectionsInfoType.
					Iterator<SectionsInfoType> it = selection.iterator();
					while (it.hasNext()) {
						SectionsInfoType element = it.next();
						// SectionsInfoType does not override equals, so this removes the exact
						// selected object even when another row has the same values.
						input.remove(element);
					}
					fTableViewer.refresh(true);
					changeValue();
				}
			}
		});
		
		// Composite
		composite = new Composite(parent, SWT.NONE);

		// Table layout
		TableColumnLayout tableLayout = new TableColumnLayout();
		// TableColumnLayout sizes the columns of the single table in this composite, which is why
		// the table gets its own composite.
		composite.setLayout(tableLayout);

		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.horizontalSpan = 2;
		composite.setLayoutData(gd);

		// Create Table Viewer
		fTableViewer = new TableViewer(composite, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
		Table table = fTableViewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		// Hash lookup relies on the rows' identity hash codes, which stay stable while a row is
		// being edited.
		fTableViewer.setUseHashlookup(true);
		// JFace hands these titles to the cell modifier as property names, so they identify which
		// column is being edited.
		fTableViewer.setColumnProperties(COLUMN_TITLES);
		
		createColumns(table, fTableViewer, tableLayout);		
		
		// Content provider
		fTableViewer.setContentProvider(new IStructuredContentProvider() {
			@SuppressWarnings("rawtypes")
			public Object[] getElements(Object inputElement) {
				// Any collection is flattened to an array; any other input gives null.
				if (inputElement instanceof Collection) {
					return ((Collection) inputElement).toArray();
				}
				return null;
			}

			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			}
		});

		// Enables the per-cell tooltips that the column label providers supply.
		ColumnViewerToolTipSupport.enableFor(fTableViewer);
		
		return fTableViewer.getControl();
	}
	
	/**
	 * Creates then columns
	 * 
	 * @param parent
	 * @param viewer
	 * @param layout
	 */
	private void createColumns(Composite parent, TableViewer viewer, TableColumnLayout layout) {
		
		for (int i = 0; i < COLUMN_TITLES.length; i++) {
			TableViewerColumn col = new TableViewerColumn(viewer, SWT.NONE);
			// Each label provider receives its column index so it can choose which field of the
			// row to show.
			col.setLabelProvider(new SectionsColumnLabelProvider(i));
			col.getColumn().setText(COLUMN_TITLES[i]);
			col.getColumn().setResizable(true);
			col.getColumn().setMoveable(false);

			layout.setColumnData(col.getColumn(), new ColumnWeightData(COLUMN_BOUNDS[i], true));
		}

		// Create cell editors
		ArrayList<CellEditor> editors = new ArrayList<CellEditor>();

		// ISD
		TextCellEditor symbolEditor = new TextCellEditor(parent, SWT.NONE) ;
		// Rejects an empty description and any description already used by a row in input.
		symbolEditor.setValidator(new ICellEditorValidator() {
			public String isValid(Object value) {
				return checkState(value);
			}
		});

		// Must run before the region combo is created, since the combo copies memBlocks into an
		// array at construction. Without a target configuration the combo is empty.
		if (tc != null) {
			buildMemoryBlocks(tc.getInfolistDB().getConfigInfo().getConfigMemory());
		}
		
		// Region
		editors.add(symbolEditor);
		// Editors are matched to columns by position: description text, region combo, then type
		// combo. The region combo copies memBlocks into an array at this point, so later changes
		// to memBlocks do not reach it.
		editors.add(new CustomActivatedComboBoxCellEditor(parent, 
				memBlocks.toArray(new String[memBlocks.size()]), 
				SWT.READ_ONLY));
		// Section type
		editors.add(new CustomActivatedComboBoxCellEditor(parent, 
				SectionsInfoFactory.TYPES.toArray(new String[SectionsInfoFactory.TYPES.size()]), 
				SWT.READ_ONLY));
		
		viewer.setCellEditors(editors.toArray(new CellEditor[editors.size()]));
		// The cell modifier gets the live memBlocks list and this editor.
		viewer.setCellModifier(new SectionsCellModifier(memBlocks, this));
	}

	/**
	 * Input section exists
	 * 
	 * @param value
	 * 
	 * @return
	 */
	private boolean exists(String value) {
		// Counts matching descriptions and returns true if there is at least one. The value is not
		// null here because checkState tests for null first.
		int count = 0;
		for (SectionsInfoType item : input) {
			if (value.equals(item.getIsd())) {
				count++;
			}
		}
		
		if (count > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Clears the list, then adds the name and alias of each RAM memory, then each FLASH memory,
	 * skipping values already present. Memories of other types are ignored. For example, RAM ram0
	 * with alias r0 and FLASH flash0 with alias r0 give [ram0, r0, flash0].
	 */
	private void buildMemoryBlocks(ConfigMemory [] configMemories) {
		memBlocks.clear();
		
		// Memories of type 1 are listed first, then those of type 0
		for (ConfigMemory memory : configMemories) {
			if (memory.getType() == ConfigMemory.RAM) {
				if (!memBlocks.contains(memory.getName())) {
					memBlocks.add(memory.getName());
				}
				if (!memBlocks.contains(memory.getAlias())) {
					memBlocks.add(memory.getAlias());
				}
            }
        }
        for (ConfigMemory memory : configMemories) {
            if (memory.getType() == ConfigMemory.FLASH) {
            	if (!memBlocks.contains(memory.getName())) {
            		memBlocks.add(memory.getName());
            	}
            	if (!memBlocks.contains(memory.getAlias())) {
            		memBlocks.add(memory.getAlias());
            	}
            }
        }
	}
	
	/*
	 * Apply option value
	 */
	public void changeValue() {
		// The validity before the change is captured so the state event can report both old and
		// new values.
		boolean oldState = isValid();
		
		List<String> prefValue = factory.build(input);
		// The old value is read before setValue so listeners receive both the old and the new
		// list.
		Object oldValue = option.getValue();

		// Listeners are notified before the option is written, so a setValue that fails later has
		// already been announced.
		fireValueChanged(VALUE, oldValue, prefValue);

		try {
			option.setValue(prefValue.toArray(new String [prefValue.size()]));
		} catch (BuildException e) {
			Reporter.log(e);
		}
		
		// changeValue can run before the table exists, so the refresh is skipped in that case.
		if (fTableViewer != null) {
			fTableViewer.refresh(true);
		}
		
		refreshValidState();
		fireStateChanged(IS_VALID, oldState, isValid());
	}
	
	/**
	 * @param value
	 * 
	 * @return
	 */
	private String checkState(Object value) {
		// Returns an error message, or null when the value is acceptable. The cast assumes String
		// input, which is what the text cell editor and generateDefault pass.
		if (value == null || value.toString().isEmpty()) { 
			return "Input section description shall not be empty";
		} else if (exists((String) value)) {
			return "Input section description " + value + " is duplicated";
		}
		
		return null;
	}
	
}
