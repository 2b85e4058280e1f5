/*
 * A build-option editor that edits the slave cores of a multicore master in a checkbox table. Each
 * row is a MulticoreSlavesInfo with an enabled flag, a link section picked from the target's
 * memory names, and an object path picked from workspace .o files. init finds the project, loads
 * the memory names and the default slave list, and then builds the controls. doLoad merges the
 * stored string with the defaults into the table input. Every check or cell edit goes through
 * valueChanged, which revalidates the rows and serializes them into fCurrentValue, and doStore
 * later writes that value.
 */
package com.fenvavio.advproject.custom.multicore.fieldeditors;

import com.fenvavio.advproject.Activator;
import com.fenvavio.advproject.custom.OptionHandlerUtils;
import com.fenvavio.advproject.custom.multicore.MulticoreOptionApplies;
import com.fenvavio.config.database.ConfigMemory;
import com.fenvavio.config.database.TargetConfig;
import com.fenvavio.config.database.partssupport.AbstractLinkerScriptHandler;
import com.fenvavio.config.info.IMulticoreInfo;
import com.fenvavio.config.info.MulticoreSlavesInfo;
import com.fenvavio.utils.gui.CustomActivatedComboBoxCellEditor;

import java.text.MessageFormat;

import org.eclipse.cdt.managedbuilder.core.IBuildObject;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IOptionApplicability;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.ui.properties.ICustomBuildOptionEditor;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ICheckStateProvider;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.dialogs.ISelectionStatusValidator;
import org.eclipse.ui.model.BaseWorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;

public class MulticoreMasterFieldEditor extends StringFieldEditor implements ICustomBuildOptionEditor {

    /**
     * Edits the link-section column with a read-only combo of fMemoryNames. The combo works with
     * item indices, so getValue turns a name into an index and setValue turns an index back into a
     * name.
     */
    class LinkSectionEditingSupport extends EditingSupport {
        public LinkSectionEditingSupport(ColumnViewer aViewer) {
            super(aViewer);
        }

        @Override
        protected boolean canEdit(Object aElement) {
            return true;
        }

        /**
         * Does a case-insensitive linear search and returns the first match, or 0 when nothing
         * matches. With names {"RAM","FLASH"}, "flash" gives 1 and "ROM" gives 0, so an unknown
         * section opens on the first memory.
         */
        private int findMemoryIndex(String aValue) {
            int ret = 0;
            for (int i = 0; i < fMemoryNames.length; i++) {
                if (aValue.equalsIgnoreCase(fMemoryNames[i])) {
                    ret = i;
                    break;
                }
            }
            return ret;
        }

        @Override
        protected CellEditor getCellEditor(Object aElement) {
            // A new combo is built for each edit, so it always lists the current fMemoryNames.
            // READ_ONLY stops free text from being typed.
            return new CustomActivatedComboBoxCellEditor(((CheckboxTableViewer) getViewer()).getTable(), fMemoryNames,
                    SWT.READ_ONLY);
        }

        @Override
        protected Object getValue(Object aElement) {
            if (aElement instanceof MulticoreSlavesInfo) {
                MulticoreSlavesInfo element = (MulticoreSlavesInfo) aElement;
                return findMemoryIndex(element.getLinkSection());
            }
            return null;
        }

        @Override
        protected void setValue(Object aElement, Object aUserInputValue) {
            if (aElement instanceof MulticoreSlavesInfo) {
                MulticoreSlavesInfo element = (MulticoreSlavesInfo) aElement;
                if (aUserInputValue instanceof String) {
                    element.setLinkSection((String) aUserInputValue);
                } else if (aUserInputValue instanceof Integer) {
                    Integer value = (Integer) aUserInputValue;
                    // A negative or too-large index leaves the section unchanged. For example, -1
                    // is what a combo reports when nothing is selected.
                    if ((value.intValue() < fMemoryNames.length) && (value.intValue() >= 0)) {
                        element.setLinkSection(fMemoryNames[value.intValue()]);
                    }
                }
                // This refreshes just this row's labels, and valueChanged then revalidates and
                // reserializes the whole table.
                getViewer().update(aElement, null);
                valueChanged();
            }
        }
    }

    /**
     * Remembers the viewer input so that getValue and checkState can read the current rows back.
     * getElements returns the array itself only when the input is a MulticoreSlavesInfo[];
     * otherwise it returns null, as with the null input set in getControl.
     */
    static class MulticoreContentProvider implements IStructuredContentProvider {
        private Object input;

        @Override
        public void dispose() {}

        @Override
        public Object[] getElements(Object inputElement) {
            if (inputElement instanceof MulticoreSlavesInfo[]) {
                return (MulticoreSlavesInfo[]) inputElement;
            }
            return null;
        }

        public Object getInput() {
            return input;
        }

        @Override
        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
            input = newInput;
        }
    }

    /**
     * Edits the object-path column through a dialog cell editor that lets the user choose a single
     * .o file from the workspace.
     */
    class ObjectPathEditingSupport extends EditingSupport {
        public ObjectPathEditingSupport(ColumnViewer aViewer) {
            super(aViewer);
        }

        @Override
        protected boolean canEdit(Object aElement) {
            return true;
        }

        @Override
        protected CellEditor getCellEditor(Object aElement) {
            if (aElement instanceof MulticoreSlavesInfo) {
                final MulticoreSlavesInfo element = (MulticoreSlavesInfo) aElement;
                // DialogCellEditor runs openDialogBox when its button is pressed and passes the
                // returned object to setValue. On cancel, that object is null.
                return new DialogCellEditor(((CheckboxTableViewer) getViewer()).getTable()) {
                    @Override
                    protected Object openDialogBox(Control aCellEditorWindow) {
                        ElementTreeSelectionDialog selector = new ElementTreeSelectionDialog(
                                aCellEditorWindow.getShell(), new WorkbenchLabelProvider(),
                                new BaseWorkbenchContentProvider());
                        selector.setTitle(MessageFormat.format(Messages.MulticoreFieldEditor_6, element.getName()));
                        selector.setMessage(Messages.MulticoreFieldEditor_7);

                        // The raw stored path is looked up as a workspace member so the tree opens
                        // on it. Any exception is logged and the dialog still opens, just with
                        // nothing preselected.
                        try {
                            String current = element.getRawObjectPath();
                            IResource file = ResourcesPlugin.getWorkspace().getRoot().findMember(current);
                            selector.setInitialSelection(file);
                        } catch (Exception ex) {
                            Activator.getDefault().log(ex);
                        }

                        selector.setAllowMultiple(false);
                        selector.setBlockOnOpen(true);
                        // Only a first selection that is an IFile with the extension "o" (any
                        // case) is OK. Everything else returns an error status with message 8,
                        // which disables OK. For example, core1.O passes and core1.c fails.
                        selector.setValidator(new ISelectionStatusValidator() {
                            @Override
                            public IStatus validate(Object[] aSelection) {
                                if ((aSelection.length > 0) && (aSelection[0] instanceof IFile)) {
                                    IFile file = (IFile) aSelection[0];
                                    String ext = file.getFileExtension();
                                    if ("o".equalsIgnoreCase(ext)) { //$NON-NLS-1$
                                        return Status.OK_STATUS;
                                    }
                                }
                                return new Status(IStatus.ERROR, Activator.getDefault().getPluginID(),
                                        Messages.MulticoreFieldEditor_8);
                            }
                        });

                        // Rooting the tree at the workspace root lets the user browse every
                        // project.
                        selector.setInput(ResourcesPlugin.getWorkspace().getRoot());

                        Object result = null;
                        // The first result is an IFile, because the validator would not have
                        // allowed OK otherwise.
                        if (selector.open() == Window.OK) {
                            result = selector.getFirstResult();
                        }
                        return result;
                    }
                };
            }
            return null;
        }

        @Override
        protected Object getValue(Object aElement) {
            if (aElement instanceof MulticoreSlavesInfo) {
                MulticoreSlavesInfo element = (MulticoreSlavesInfo) aElement;
                return element.getObjectPath();
            }
            return null;
        }

        @Override
        protected void setValue(Object aElement, Object aUserInputValue) {
            if (aElement instanceof MulticoreSlavesInfo) {
                MulticoreSlavesInfo element = (MulticoreSlavesInfo) aElement;
                // A String is stored unchanged. An IFile becomes a workspace_loc variable, so
                // /proj/build/core1.o is stored as "${workspace_loc:/proj/build/core1.o}". Any
                // other value still refreshes the row and calls valueChanged.
                if (aUserInputValue instanceof String) {
                    element.setObjectPath((String) aUserInputValue);
                } else if (aUserInputValue instanceof IFile) {
                    IFile file = (IFile) aUserInputValue;
                    IPath path = file.getFullPath();
                    element.setObjectPath(String.format("${workspace_loc:%s}", path.toPortableString())); //$NON-NLS-1$
                }
                getViewer().update(aElement, null);
                valueChanged();
            }
        }
    }

    private IOption fOption;
    /**
     * Created in getControl. Every load, edit and validation step depends on it, so controls must
     * exist before doLoad runs.
     */
    private CheckboxTableViewer fTableViewer;
    private IProject fProject;
    /**
     * The default slave descriptors from init. Parsed in doLoad, they decide which rows the table
     * shows.
     */
    private String[] fSlaves;
    /**
     * The serialized option string. valueChanged and setStringValue set it, and doStore writes it.
     */
    private String fCurrentValue;
    /**
     * The combo items for the link-section column, taken from the target configuration's memories
     * in init.
     */
    private String[] fMemoryNames;
    /**
     * Index 0 is the name column, 1 the link section and 2 the object path. createColumns and
     * checkState depend on this order.
     */
    private static final String[] COLUMN_TITLES = new String[] {
        Messages.MulticoreFieldEditor_3,
        Messages.MulticoreFieldEditor_4,
        Messages.MulticoreFieldEditor_5
    };

    private static final String[] COLUMN_TOOLTIPS = new String[] {
        Messages.MulticoreFieldEditor_0,
        Messages.MulticoreFieldEditor_1,
        Messages.MulticoreFieldEditor_2
    };

    /**
     * These are relative weights for ColumnWeightData, not pixels. They add up to 100, so the
     * columns share the width 10%, 30% and 60%.
     */
    private static final int COLUMN_BOUNDS[] = new int[] {
        10,
        30,
        60
    };

    /**
     * The label keeps a span of one whatever the column count. doFillIntoGrid gives the table the
     * remaining columns.
     */
    @Override
    protected void adjustForNumColumns(int aNumColumns) {
        if (aNumColumns > 1) {
            Control control = getLabelControl();
            if (control != null) {
                ((GridData) control.getLayoutData()).horizontalSpan = 1;
            }
        } else {
            Control control = getLabelControl();
            if (control != null) {
                ((GridData) control.getLayoutData()).horizontalSpan = 1;
            }
        }
    }

    /**
     * Installs the check-state provider and then adds three columns. The editing supports are
     * bound to fTableViewer, so that field must already hold the viewer passed in, as getControl
     * makes sure.
     */
    @SuppressWarnings("synthetic-access")
    private void createColumns(final Composite aParent, final CheckboxTableViewer aViewer,
            TableColumnLayout aTableLayout) {

        aViewer.setCheckStateProvider(new ICheckStateProvider() {
            @Override
            public boolean isChecked(Object aElement) {
                if (aElement instanceof MulticoreSlavesInfo) {
                    MulticoreSlavesInfo info = (MulticoreSlavesInfo) aElement;
                    return info.isEnabled();
                }
                return false;
            }

            @Override
            public boolean isGrayed(Object aElement) {
                return false;
            }
        });

        // The name column has no editing support, so it is read-only.
        TableViewerColumn col = createTableViewerColumn(COLUMN_TITLES[0], COLUMN_TOOLTIPS[0], COLUMN_BOUNDS[0], 0,
                aTableLayout);
        col.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object aElement) {
                if (aElement instanceof MulticoreSlavesInfo) {
                    MulticoreSlavesInfo info = (MulticoreSlavesInfo) aElement;
                    return info.getName();
                }
                return null;
            }
        });

        col = createTableViewerColumn(COLUMN_TITLES[1], COLUMN_TOOLTIPS[1], COLUMN_BOUNDS[1], 1, aTableLayout);
        col.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object aElement) {
                if (aElement instanceof MulticoreSlavesInfo) {
                    MulticoreSlavesInfo info = (MulticoreSlavesInfo) aElement;
                    return info.getLinkSection();
                }
                return null;
            }
        });
        // The link section is edited through the memory-name combo. The displayed text comes from
        // the label provider above.
        col.setEditingSupport(new LinkSectionEditingSupport(fTableViewer));

        col = createTableViewerColumn(COLUMN_TITLES[2], COLUMN_TOOLTIPS[2], COLUMN_BOUNDS[2], 2, aTableLayout);
        col.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object aElement) {
                if (aElement instanceof MulticoreSlavesInfo) {
                    MulticoreSlavesInfo info = (MulticoreSlavesInfo) aElement;
                    return info.getObjectPath();
                }
                return null;
            }
        });
        // The object path is edited through the workspace file dialog.
        col.setEditingSupport(new ObjectPathEditingSupport(fTableViewer));
    }

    /**
     * Adds a resizable, movable column to fTableViewer and gives it a weight in the shared
     * TableColumnLayout. The column width follows the window as it resizes.
     */
    private TableViewerColumn createTableViewerColumn(String aTitle, String aToolTip, int aColBounds, int aColNumber,
            TableColumnLayout aTableLayout) {

        final TableViewerColumn viewerColumn = new TableViewerColumn(fTableViewer, SWT.NONE);
        final TableColumn column = viewerColumn.getColumn();
        column.setText(aTitle);
        if (aToolTip != null) {
            column.setToolTipText(aToolTip);
        }
        column.setResizable(true);
        column.setMoveable(true);
        // Add column to layout manager
        aTableLayout.setColumnData(column, new ColumnWeightData(aColBounds, true));

        return viewerColumn;
    }

    /**
     * The label takes one column and the table takes the rest, with at least one. With 3 columns
     * the table spans 2. With 1 column both span 1, so the table wraps onto its own row. The table
     * fills horizontally and grabs only extra width.
     */
    @Override
    protected void doFillIntoGrid(Composite aParent, int aNumColumns) {
        int tableSpan = 1;
        if (aNumColumns > 1) {
            tableSpan = aNumColumns - 1;
        }

        Control control = getLabelControl(aParent);
        GridData gd = new GridData();
        gd.horizontalSpan = 1;
        control.setLayoutData(gd);

        // getControl builds the table and assigns fTableViewer, so filling the grid has to happen
        // before any load.
        control = getControl(aParent);
        gd = new GridData(GridData.FILL, GridData.FILL, true, false);
        gd.horizontalSpan = tableSpan;
        control.setLayoutData(gd);
        control.setFont(aParent.getFont());
    }

    @Override
    protected void doLoad() {
        doLoad(getPreferenceStore().getString(getPreferenceName()));
    }

    /**
     * Parses the stored string and the default descriptors and shows their merge. Loading sets
     * only the table input and does not call valueChanged, so fCurrentValue keeps its previous
     * value until the first edit.
     */
    private void doLoad(String aValue) {
        MulticoreSlavesInfo[] slaves = MulticoreSlavesInfo.parse(aValue);
        MulticoreSlavesInfo[] defaults = MulticoreSlavesInfo.parse(fSlaves);

        fTableViewer.setInput(merge(slaves, defaults));
    }

    @Override
    protected void doLoadDefault() {
        doLoad(getPreferenceStore().getDefaultString(getPreferenceName()));
    }

    /**
     * A null fCurrentValue resets the preference to its default. Otherwise the last serialized
     * string is written.
     */
    @Override
    protected void doStore() {
        if (fCurrentValue == null) {
            getPreferenceStore().setToDefault(getPreferenceName());
            return;
        }
        getPreferenceStore().setValue(getPreferenceName(), fCurrentValue);
    }

    /**
     * The table sits alone in its own Composite, because TableColumnLayout lays out the single
     * table inside the composite it manages. SWT.CHECK gives each row the checkbox that maps to
     * the enabled flag.
     */
    private Control getControl(Composite aParent) {
        Composite container = new Composite(aParent, SWT.NONE);
        TableColumnLayout tableLayout = new TableColumnLayout();
        container.setLayout(tableLayout);

        final Table table = new Table(container,
                SWT.CHECK | SWT.BORDER | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
        fTableViewer = new CheckboxTableViewer(table);
        createColumns(container, fTableViewer, tableLayout);

        table.setHeaderVisible(true);
        table.setLinesVisible(true);

        fTableViewer.setContentProvider(new MulticoreContentProvider());
        // A null input makes getElements return null, so the table stays empty until doLoad sets
        // real rows.
        fTableViewer.setInput(null);
        fTableViewer.setCheckStateProvider(new ICheckStateProvider() {
            @Override
            public boolean isChecked(Object aElement) {
                if (aElement instanceof MulticoreSlavesInfo) {
                    MulticoreSlavesInfo info = (MulticoreSlavesInfo) aElement;
                    return info.isEnabled();
                }
                return false;
            }

            @Override
            public boolean isGrayed(Object aElement) {
                return false;
            }
        });
        // Only user clicks reach this listener. It copies the new check state into the row's
        // enabled flag before valueChanged serializes the rows.
        fTableViewer.addCheckStateListener(new ICheckStateListener() {
            @Override
            public void checkStateChanged(CheckStateChangedEvent aEvent) {
                Object element = aEvent.getElement();
                if (element instanceof MulticoreSlavesInfo) {
                    MulticoreSlavesInfo info = (MulticoreSlavesInfo) element;
                    info.setEnabled(aEvent.getChecked());
                }
                fTableViewer.update(element, null);
                valueChanged();
            }
        });
        return container;
    }

    @Override
    public String getLabelText() {
        // Overrides the label text passed to super.init, so the label shows this bundle string
        // instead of the option's name.
        return Messages.MulticoreFieldEditor_9;
    }

    @Override
    public int getNumberOfControls() {
        return 1;
    }

    /**
     * Returns the default descriptors, or null when init found no project.
     */
    @SuppressWarnings("unused")
    public String[] getOptions() {
        return fSlaves;
    }

    /**
     * Returns the cached string and does not read the table, so it shows the state as of the last
     * valueChanged or setStringValue.
     */
    @Override
    public String getStringValue() {
        return fCurrentValue;
    }

    @Override
    public Control[] getToolTipSources() {
        return null;
    }

    /**
     * Reads the rows back from the provider's remembered input and serializes them with
     * toOptionString. It returns null when the provider or input is of another type, for example
     * before the first load.
     */
    private String getValue() {
        IContentProvider provider = fTableViewer.getContentProvider();
        if (provider instanceof MulticoreContentProvider) {
            MulticoreContentProvider sprovider = (MulticoreContentProvider) provider;

            Object elements = sprovider.getElements(sprovider.getInput());
            if (elements instanceof MulticoreSlavesInfo[]) {
                MulticoreSlavesInfo[] infos = (MulticoreSlavesInfo[]) elements;
                return MulticoreSlavesInfo.toOptionString(infos);
            }
        }
        return null;
    }

    /**
     * The project comes first from a MulticoreOptionApplies calculator. Failing that, it walks
     * option → tool (reading its nature filter) → tool chain → its parent. nature stays 0 when the
     * calculator supplied the project. With no project, the method returns false and creates no
     * controls, so fTableViewer stays null.
     */
    @Override
    public boolean init(IOption option, String aExtraArgument, String aPreferenceName, Composite aParent) {
        int nature = 0;
        fOption = option;
        IOptionApplicability applies = fOption.getApplicabilityCalculator();
        if (applies instanceof MulticoreOptionApplies) {
            MulticoreOptionApplies mca = (MulticoreOptionApplies) applies;
            fProject = mca.getProject();
        }

        if (fProject == null) {
            IBuildObject bo = fOption.getParent();
            if (bo instanceof ITool) {
                nature = ((ITool) bo).getNatureFilter();
                bo = ((ITool) bo).getParent();
                if (bo instanceof IToolChain) {
                    bo = ((IToolChain) bo).getParent();
                    fProject = OptionHandlerUtils.getProject(bo);
                }
            }
        }

        // The memory names come from the target configuration database. The default slaves come
        // from the linker-script handler's multicore info for the "Master" role, the vendor, the
        // chip and the adapted core.
        if (fProject != null) {
            TargetConfig tc = TargetConfig.findTargetConfig(fProject.getName());
            ConfigMemory[] configMemory = tc.getInfolistDB().getConfigInfo().getConfigMemory();
            fMemoryNames = ConfigMemory.getNames(configMemory);

            AbstractLinkerScriptHandler lse = AbstractLinkerScriptHandler.findEntry(fProject, nature);
            IMulticoreInfo mcInfo = lse.getMulticoreInfo();

            fSlaves = mcInfo.getMulticoreSlaves(option, "Master", tc.getVendorPackage().getVendor(), //$NON-NLS-1$
                    tc.getVendorPackage().getChip(), lse.adaptCore(tc.getCore(), fProject));

            // fMemoryNames and fSlaves are set before createControl, because building and loading
            // the table uses them.
            super.init(aPreferenceName, fOption.getName());
            createControl(aParent);
        }
        return fProject != null;
    }

    /**
     * The result has one row per default, in the defaults' order. When MulticoreSlavesInfo.getName
     * returns an entry for a default, that entry replaces the default's row. When it returns null,
     * the default row is kept.
     */
    private MulticoreSlavesInfo[] merge(MulticoreSlavesInfo[] aSlaves, MulticoreSlavesInfo[] aDefault) {
        MulticoreSlavesInfo[] result = new MulticoreSlavesInfo[aDefault.length];
        for (int i = 0; i < result.length; i++) {
            MulticoreSlavesInfo slave = MulticoreSlavesInfo.getName(aDefault[i], aSlaves);
            if (slave == null) {
                result[i] = aDefault[i];
            } else {
                result[i] = slave;
            }
        }
        return result;
    }

    /**
     * Enables or disables both the label and the table, which disables cell editing and checking.
     */
    @Override
    public void setEnabled(boolean enabled, Composite aParent) {
        getLabelControl(aParent).setEnabled(enabled);
        fTableViewer.getTable().setEnabled(enabled);
    }

    /**
     * Only caches the string and leaves the table untouched. Until the next edit, doStore writes
     * this value.
     */
    @Override
    public void setStringValue(String value) {
        fCurrentValue = value;
    }

    /**
     * Checks only enabled rows. Each empty link section or object path adds one message with the
     * row name and that column's title. For example, an enabled "Core1" with an empty object path
     * adds message 10 with "Core1" and COLUMN_TITLES[2]. All messages are shown together, and the
     * check passes only when there are none.
     */
    @Override
    protected boolean checkState() {
        boolean ret = true;

        StringBuilder err = new StringBuilder();
        IContentProvider provider = fTableViewer.getContentProvider();
        if (provider instanceof MulticoreContentProvider) {
            MulticoreContentProvider sprovider = (MulticoreContentProvider) provider;

            Object elements = sprovider.getElements(sprovider.getInput());
            if (elements instanceof MulticoreSlavesInfo[]) {
                MulticoreSlavesInfo[] infos = (MulticoreSlavesInfo[]) elements;
                for (MulticoreSlavesInfo info : infos) {
                    if (info.isEnabled()) {
                        if (info.getLinkSection().isEmpty()) {
                            err.append(MessageFormat.format(Messages.MulticoreFieldEditor_10, info.getName(),
                                    COLUMN_TITLES[1]));
                        }
                        if (info.getObjectPath().isEmpty()) {
                            err.append(MessageFormat.format(Messages.MulticoreFieldEditor_10, info.getName(),
                                    COLUMN_TITLES[2]));
                        }
                    }
                }
            }
        }

        if (err.length() == 0) {
            clearErrorMessage();
        } else {
            showErrorMessage(err.toString());
        }

        ret &= (err.length() == 0);

        return ret;
    }

    /**
     * Revalidates first through refreshValidState and fires IS_VALID only when validity flips. It
     * then serializes the rows and fires VALUE only when the new string differs from the cached
     * one.
     */
    @Override
    protected void valueChanged() {
        setPresentsDefaultValue(false);
        boolean oldState = isValid();
        refreshValidState(); // recalculate the valid state
        if (isValid() != oldState) {
            fireStateChanged(IS_VALID, oldState, isValid());
        }
        // oldValue is the field inherited from StringFieldEditor. It holds the previous serialized
        // string, which serves as the event's old value.
        oldValue = fCurrentValue;
        fCurrentValue = getValue();
        if (!fCurrentValue.equals(oldValue)) {
            fireValueChanged(VALUE, oldValue, fCurrentValue);
            oldValue = fCurrentValue;
        }
    }
}
