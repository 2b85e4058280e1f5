package com.fenvavio.advproject.gui;

import com.fenvavio.advproject.Activator;
import com.fenvavio.utils.general.ReflectionUtils;
import com.fenvavio.utils.general.Utils;
import com.fenvavio.utils.gui.SWTUtils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.managedbuilder.ui.properties.BuildStepsTab;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.ui.dialogs.ListDialog;

/** Build steps tab with multi-line editors for the pre- and post-build steps */
@SuppressWarnings("restriction")
public class CRTBuildStepsTab extends BuildStepsTab {

	/**
	 * Empty on non-Windows hosts, so the shell note appears only on Windows.
	 */
	private static final String EDIT_DESCRIPTION_PART_2 =
		Utils.isWindows() ? "  - Commands are executed by a Linux compatible shell\n" +
							"    (not the Windows command processor).\n" : "";
	private static final String EDIT_DESCRIPTION =
		"Notes:\n" +
		EDIT_DESCRIPTION_PART_2 +
	    "  - A comment character (#) disables ALL FOLLOWING COMMANDS.\n" +
		"  - Enter one command per line.\n" +
	    "  - After editing, commands are concatenated with a ';' separator.\n";
	private static final String BUILD_STEPS = "Build Steps";

	private Combo preCmd;
	private Combo postCmd;

	/**
	 * Add an edit button
	 */
	private Button addEdit(Combo combo, final String label) {
		// Get parent
		Composite comboParent = combo.getParent();

		// Add our button
		Button editButton = setupButton(comboParent, "Edit...", 1, 1);
		// Placed directly after its combo so the button sits beside it in the parent's layout.
		editButton.setToolTipText(String.format("Edit %s in a multi-line editor", label));
		editButton.moveBelow(combo);

		// Attach a selection listener
		editButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// Default selection, for example pressing Enter, acts the same as a click.
				widgetSelected(e);
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
                String text = editDialog(e.display.getActiveShell(), label, combo.getText());
				// Null means the dialog was cancelled, and the combo keeps its old text.
				if(text != null){
					combo.setText(text);
				}
			}
		});

		// Lays out the parent again so the newly added button is positioned and shown.
		comboParent.layout();
		return editButton;
	}

	/**
	 * Create new controls
	 */
	@Override
	public void createControls(Composite parent) {

		TabFolder folder = getTabFolder(parent);
		boolean hidden = false;
		TabItem[] items = new TabItem[0];

		if(folder != null){
			// List all folder items
			items = folder.getItems();
			// Disposes the first existing tab titled "Build Steps" in the enclosing folder. If no
			// tab is disposed, the remaining titles are traced.
			hidden = hideTab(items, BUILD_STEPS);
		}

		if(!hidden){
			Activator.getDefault().trace("Not hidden:");
			for(TabItem item:items){
				Activator.getDefault().trace(item.getText());
			}
		}

		super.createControls(parent);

		// Tidy up the steps buttons
		if(page.isForProject())
		{
			// Read by name from BuildStepsTab fields, so this depends on the base class keeping
			// these field names.
			postCmd = (Combo) getField("postCmd");
			addEdit(postCmd, "Post-build steps");
			// Disabled so the steps are changed only through the Edit dialog, which still sets the
			// combo text.
			postCmd.setEnabled(false);

			preCmd = (Combo) getField("preCmd");
			addEdit(preCmd, "Pre-build steps");
			preCmd.setEnabled(false);
		}
	}


	/**
	 * Builds a list dialog that only displays the commands.
	 */
	private ListDialog listDialog(Shell shell, String title, String msg, List<String> values) {

		ListDialog dialog = new ListDialog(shell) {

			@Override
			protected int getTableStyle() {
				return super.getTableStyle() | SWT.HIDE_SELECTION;
			}

			@Override
			protected Control createDialogArea(Composite container) {
				Control control = super.createDialogArea(container);
				// Keep the list read-only by clearing any selection
				getTableViewer().addSelectionChangedListener(new ISelectionChangedListener() {
					@Override
					public void selectionChanged(SelectionChangedEvent event) {
						if(!event.getSelection().isEmpty()){
							// Any selection is cleared at once, so rows cannot stay selected.
							getTableViewer().setSelection(StructuredSelection.EMPTY);
						}
					}
				});
				return control;
			}
		};

		dialog.setTitle(title);
		dialog.setLabelProvider(new LabelProvider(){
			@Override
			public String getText(Object element) {
				return (String)element;
			}
		});
		dialog.setMessage(msg);
		dialog.setContentProvider(new ArrayContentProvider());
		dialog.setInput(values);

		return dialog;
	}

	/**
	 * Shows the effective commands and asks the user to accept them
	 *
	 * @param shell
	 * @param title
	 * @param newText
	 * @return false if the user chose to continue editing
	 */
	public boolean getConfirmation(Shell shell, String title, String newText) {

		// A run of CR/LF counts as one break, so CRLF endings and blank lines between commands add
		// no entries.
		String lines[] = newText.split("(\n|\r)+");
		ArrayList<String> list = new ArrayList<String>();
		for(String line:lines)
		{
			String trimmed = line.trim();

			// Stop when we find a comment
			if(trimmed.startsWith("#")) break;

			list.add(line);
		}

	    // Build and configure the list dialog
		String[] OKCancel = SWTUtils.getOKCancelText();
	    ListDialog dialog = listDialog(shell, title,
			"The 'effective' " + title + " (with commented commands removed) are:\n\n" +
	    	"Press " + OKCancel[0] + " to accept or " + OKCancel[1] + " to continue editing",
			list);

	    // Run dialog
	    int result = dialog.open();
	    // Only Cancel sends the user back to editing; any other result accepts.
	    if(result == Window.CANCEL)
	    {
	        return false;
	    }

	    return true;
	}

	/**
	 * Opens an input dialog for editing the command list
	 *
	 * @param shell
	 * @param title
	 * @param text
	 * @return the joined commands, or null if cancelled
	 */
	private String editDialog(Shell shell, String title, String text) {
		final String msg = String.format(EDIT_DESCRIPTION, title);
		// The text box height scales with the message length. For example, 6 lines at a font
		// height of 15 gives a heightHint of 90.
		final int msgLines = msg.split("\n").length;

		InputDialog dlg = new InputDialog(shell, title, msg, splitText(text), null){

			@Override
			protected int getInputTextStyle() {
				return SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER;
			}

			@Override
			protected Control createDialogArea(Composite parent) {
				Control res = super.createDialogArea(parent);

				// Tidy up the text box
				GC gc = new GC(res);
				int height = msgLines * gc.getFontMetrics().getHeight();
				gc.dispose();
		        ((GridData)getText().getLayoutData()).heightHint = height;
        		return res;
			}

			@Override
			protected void buttonPressed(int buttonId) {
				// OK closes the dialog only after the user confirms. Declining keeps the dialog
				// open with the text unchanged, and other buttons are handled normally.
				if (IDialogConstants.OK_ID != buttonId
					|| getConfirmation(getShell(), title, getText().getText()))
			        super.buttonPressed(buttonId);
			}
		};

		if(dlg.open() == Window.OK){
			// OK
			return joinText(dlg.getValue());
		}

		return null;
	}

	private Object getField(String fieldName) {
		return ReflectionUtils.getField(BuildStepsTab.class, this, fieldName);
	}

	private TabFolder getTabFolder(Composite comp) {

		// Walks up the parent chain and returns null if there is no TabFolder ancestor.
		while(comp != null){
			if(comp instanceof TabFolder){
				return (TabFolder)comp;
			}
			comp = comp.getParent();
		}

		return null;
	}

	/**
	 * Disposes the first tab whose title matches
	 * @param items
	 * @param tabTitle
	 * @return true if a tab was hidden
	 */
	private boolean hideTab(TabItem[] items, String tabTitle) {

		boolean hidden = false;

		for(TabItem item:items){
			String title = item.getText();
			// The match ignores case, and only the first matching tab is disposed.
			if(title != null && title.equalsIgnoreCase(tabTitle)){
				item.dispose();
				hidden = true;
				break;
			}
		}

		return hidden;
	}

	/**
	 * Join lines with ';'
	 *
	 * @param text
	 * @return
	 */
	private String joinText(String text) {
		// Each run of line breaks becomes " ; ". For example, "make a\r\nmake b" becomes "make a ;
		// make b".
		return text.replaceAll("(\n|\r)+", " ; ").trim();
	}

	/**
	 * Split string on ';' to display a command list
	 *
	 * @param text
	 * @return
	 */
	private String splitText(String text) {
		// Reverses joinText: every ';' starts a new line, and empty entries are dropped. For
		// example, "a ; ; b;" becomes "a\nb".
		String lines[] = text.trim().split(";");
		StringBuilder sb = new StringBuilder();
		for(String entry:lines){
			String line = entry.trim();
			if(!line.isEmpty()){
				if(sb.length() > 0){
					sb.append("\n");
				}
				sb.append(line);
			}
		}
		return sb.toString();
	}

}
