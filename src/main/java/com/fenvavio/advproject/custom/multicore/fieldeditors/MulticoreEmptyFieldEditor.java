/*
 * A custom build-option editor that shows just one label carrying the option's name across the
 * whole grid row, with no input control. It writes nothing on store, does no validation and
 * ignores enable changes. init must run before anything is shown, because the label is created
 * there.
 */
package com.fenvavio.advproject.custom.multicore.fieldeditors;

import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.ui.properties.ICustomBuildOptionEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class MulticoreEmptyFieldEditor extends StringFieldEditor implements ICustomBuildOptionEditor {
    /**
     * Set by init, which reads the option's name for the label text.
     */
    private IOption fOption = null;

    /**
     * This keeps the label stretched across the new column count when the page layout changes.
     */
    @Override
    protected void adjustForNumColumns(int aNumColumns) {
        ((GridData) getLabelControl().getLayoutData()).horizontalSpan = aNumColumns;
    }

    @Override
    protected void doFillIntoGrid(Composite aParent, int aNumColumns) {
        Label label = this.getLabelControl(aParent);
        GridData gd = new GridData();
        // The label spans all grid columns. For example, with 3 columns the span is 3.
        gd.horizontalSpan = aNumColumns;
        label.setLayoutData(gd);
    }

    @Override
    protected void doStore() {
        // nothing required
    }

    @Override
    public int getNumberOfControls() {
        // There is one control, the label, which is why both layout methods size it to every
        // column.
        return 1;
    }

    @Override
    public Control[] getToolTipSources() {
        return null;
    }

    @Override
    public boolean init(IOption option, String extraArgument, String preferenceName, Composite parent) {
        fOption = option;

        // This sets the preference name and uses the option's name as the label text, which
        // createControl then shows.
        super.init(preferenceName, fOption.getName());
        createControl(parent);
        // Returns true on every call, so the editor is always accepted whatever the option holds.
        return true;
    }

    @Override
    protected void refreshValidState() {
        // nothing required
    }

    @Override
    public void setEnabled(boolean enabled, Composite parent) {
        // Do nothing
    }

}
