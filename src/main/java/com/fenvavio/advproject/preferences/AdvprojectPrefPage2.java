package com.fenvavio.advproject.preferences;

import com.fenvavio.advproject.Activator;

import org.eclipse.cdt.ui.newui.MultiLineTextFieldEditor;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * This class represents a preference page that is contributed to the Preferences dialog. By
 * subclassing <samp>FieldEditorPreferencePage</samp>, we can use the field support built into JFace that allows us to
 * create a page that is small and knows how to save, restore and apply itself.
 * <p>
 * This page is used to modify preferences only. They are stored in the preference store that belongs to the main plugin
 * class. That way, preferences can be accessed directly via the preference store.
 */
public class AdvprojectPrefPage2 extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {
	/**
	 * Creates the field editors. Field editors are abstractions of the common GUI blocks needed to manipulate various
	 * types of preferences. Each field editor knows how to save and restore itself.
	 * 
	 */
	@Override
	protected void createFieldEditors() {

		// Backs P_CREATE_LINKER_SCRIPT, the fallback ConfigPage reads when the project type gives
		// no answer. SetProjectSettings saves and restores the same key.
		addField(new BooleanFieldEditor(IAdvprojectConstants.P_CREATE_LINKER_SCRIPT, Messages
				.getString("AdvprojectPrefPage2.1"), getFieldEditorParent())); //$NON-NLS-1$

		addField(new BooleanFieldEditor(IAdvprojectConstants.P_GENERATE_FREEMARKER_SCRIPTS, Messages
				.getString("AdvprojectPrefPage2.2"), //$NON-NLS-1$
				getFieldEditorParent()));

		addField(new BooleanFieldEditor(IAdvprojectConstants.P_COMPARE_FREEMARKER_SCRIPTS, Messages
				.getString("AdvprojectPrefPage2.3"), //$NON-NLS-1$
				getFieldEditorParent()));

		addField(new BooleanFieldEditor(IAdvprojectConstants.P_LIST_VAR_VALUES, Messages
				.getString("AdvprojectPrefPage2.4"), //$NON-NLS-1$
				getFieldEditorParent()));

		addField(new BooleanFieldEditor(IAdvprojectConstants.P_ADD_CHIP_DESCRIPTIONS, Messages
				.getString("AdvprojectPrefPage2.5"), //$NON-NLS-1$
				getFieldEditorParent()));

		// Multi-line editor for the command template. Its default in PreferenceInitializer uses
		// positional %n$s specifiers, so an edited value must keep the same argument numbering.
		addField(new MultiLineTextFieldEditor(IAdvprojectConstants.P_MULTICORE_SLAVE_TEMPLATE, Messages.getString("AdvprojectPrefPage2.6"), getFieldEditorParent())); //$NON-NLS-1$

		addField(new BooleanFieldEditor(IAdvprojectConstants.P_DEPENDENCIES_FIX, Messages
				.getString("AdvprojectPrefPage2.7"), //$NON-NLS-1$
				getFieldEditorParent()));

		addField(new BooleanFieldEditor(IAdvprojectConstants.P_ALLOW_MAKEFILE_MCU_SETTINGS, Messages
				.getString("AdvprojectPrefPage2.8"), //$NON-NLS-1$
				getFieldEditorParent()));

		BooleanFieldEditor bfe = new BooleanFieldEditor(IAdvprojectConstants.P_DONT_SHOW_FREESTANDING_INFO, Messages
				.getString("AdvprojectPrefPage2.9"), //$NON-NLS-1$
				getFieldEditorParent());
		// Sets a tooltip on this editor's label only. The same parent is passed as in the
		// constructor, so the label control already created is used.
		bfe.getDescriptionControl(getFieldEditorParent()).setToolTipText(
				Messages.getString("AdvprojectPrefPage2.10")); //$NON-NLS-1$
		addField(bfe);
	}

	/**
	 * Create the preference page.
	 */
	public AdvprojectPrefPage2() {
		// GRID lays the editors out in a grid whose column count adjusts to the widest editor.
		super(GRID);

		// Set the preference store for the preference page.
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		// Set in the constructor so it is in place before createFieldEditors runs. The editors
		// then load from and save to the plugin's own store.
		setPreferenceStore(store);
	}

	/**
	 * Nothing to do here, not for now, anyways
	 */
	public void init(IWorkbench workbench) {
	}
}
