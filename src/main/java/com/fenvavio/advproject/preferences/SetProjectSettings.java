package com.fenvavio.advproject.preferences;

import com.fenvavio.advproject.Activator;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Store and restore the state of advprojectConstant preferences settings, so they can be modified and set
 * back to the orginal state once a change is done.
 */
public class SetProjectSettings {

	IPreferenceStore store = Activator.getDefault().getPreferenceStore();
	/**
	 * The snapshot is taken when this object is constructed, not at the first setScriptFlag call.
	 * restore therefore returns to the value held at construction.
	 */
	String orgScript = store.getString(IAdvprojectConstants.P_CREATE_LINKER_SCRIPT);

	/**
	 * Write the original settings back into the preferences store
	 */
	public void restore() {
		setPref(IAdvprojectConstants.P_CREATE_LINKER_SCRIPT, orgScript);
	}

	/**
	 * Sets the preference to value.
	 * 
	 * @param pref
	 *            - String with the property name.
	 * @param value
	 *            - String with the property value.
	 */
	private void setPref(String pref, String value) {
		// A null value leaves the stored preference unchanged.
		if (value != null) {
			store.setValue(pref, value);
		}
	}

	/**
	 * Sets the create linker script flag to the passed in value
	 * @param value
	 *            - the new flag value.
	 */
	public void setScriptFlag(boolean value) {
		// Stored as "true" or "false", the text form ConfigPage parses.
		setPref(IAdvprojectConstants.P_CREATE_LINKER_SCRIPT, Boolean.toString(value));
	}

}
