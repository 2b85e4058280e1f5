package com.fenvavio.utils.prefs;

import com.fenvavio.utils.Activator;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * The folders searched for part-support directory files (directories.bin, separated by ';'); the
 * part-support error dialog links here.
 */
public class DirectoriesPrefPage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	public DirectoriesPrefPage() {
		super(GRID);
	}

	@Override
	protected void createFieldEditors() {
		addField(new StringFieldEditor("directories.bin", "Part support directories (separated by ;):", //$NON-NLS-1$
				getFieldEditorParent()));
	}

	@Override
	public void init(IWorkbench workbench) {
		setPreferenceStore(Activator.getDefault().getPreferenceStore());
	}
}
