/*
 * Tests SetProjectSettings against the wizard page's "linkerscript" property. setScriptFlag
 * overrides the create-linker-script preference, and restore brings back the value found when the
 * object was made, even if the store changed in between.
 */
package com.fenvavio.advproject.preferences;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenvavio.advproject.Activator;
import com.fenvavio.advproject.TestRuntime;
import com.fenvavio.advproject.common.CommonProjectUtils;
import com.fenvavio.advproject.mbswizard.ConfigPage;

import org.eclipse.cdt.managedbuilder.ui.wizards.MBSCustomPageManager;
import org.eclipse.jface.preference.IPreferenceStore;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SetProjectSettingsTest {

	@BeforeAll
	static void boot() throws Exception {
		TestRuntime.boot();
	}

	/** Job 12: the create-linker-script setting is overridden for the wizard page, then restored to the value found at the start. */
	@Test
	void scriptFlagIsOverriddenAndRestored() {
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		// With no project type published, the page's property follows the preference alone.
		MBSCustomPageManager.addPageProperty(MBSCustomPageManager.PAGE_ID, MBSCustomPageManager.PROJECT_TYPE, null);
		ConfigPage page = new ConfigPage();
		try {
			store.setValue(IAdvprojectConstants.P_CREATE_LINKER_SCRIPT, false);
			SetProjectSettings settings = new SetProjectSettings();
			// The preference starts as false; the override makes the page report "true".
			settings.setScriptFlag(true);
			assertEquals("true", page.getProperty("linkerscript"));
			// Changes the store in between, so the test shows that restore returns the starting
			// false, not the store's current true.
			store.setValue(IAdvprojectConstants.P_CREATE_LINKER_SCRIPT, true);
			settings.restore();
			assertEquals("false", page.getProperty("linkerscript"));
		} finally {
			store.setToDefault(IAdvprojectConstants.P_CREATE_LINKER_SCRIPT);
			// Resets the preference and the shared page data for other tests.
			CommonProjectUtils.setData(null);
		}
	}
}
