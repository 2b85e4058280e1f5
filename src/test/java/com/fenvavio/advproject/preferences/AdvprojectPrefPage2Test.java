/*
 * Tests preference page AdvprojectPrefPage2 built in a test shell. It checks that the page shows
 * the store's defaults for the create-linker-script checkbox and the multicore slave command
 * template, that OK writes edited values to the store, and that Restore Defaults followed by OK
 * leaves both keys at their defaults. Both keys are reset in finally so other tests see defaults.
 */
package com.fenvavio.advproject.preferences;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvavio.advproject.Activator;
import com.fenvavio.advproject.TestRuntime;
import com.fenvavio.advproject.common.ScreenDriver;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AdvprojectPrefPage2Test {

	@BeforeAll
	static void boot() throws Exception {
		TestRuntime.boot();
	}

	/** Job 12: the page shows the registered defaults, OK writes a change to the store and Restore Defaults brings the defaults back. */
	@Test
	void pageShowsChangesAndRestoresThePreferences() {
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		String template = store.getDefaultString(IAdvprojectConstants.P_MULTICORE_SLAVE_TEMPLATE);
		assertTrue(template.startsWith("arm-none-eabi-objcopy"));
		Shell shell = TestRuntime.shell();
		try {
			AdvprojectPrefPage2 page = new AdvprojectPrefPage2();
			// init runs before createControl, as the workbench calls them.
			page.init(null);
			page.createControl(shell);
			Button create = ScreenDriver.button(shell, Messages.getString("AdvprojectPrefPage2.1"));
			// The template field is the first multi-line Text on the page.
			Text command = ScreenDriver.find(shell, Text.class).stream().filter(t -> (t.getStyle() & SWT.MULTI) != 0)
					.findFirst().orElseThrow();
			assertTrue(create.getSelection());
			assertEquals(template, command.getText());

			// setSelection does not fire SWT selection listeners, so the click follows to let the
			// page see the change.
			create.setSelection(false);
			ScreenDriver.click(create);
			command.setText("objcopy %1$s");
			// performOk returns true and writes both edited values to the store.
			assertTrue(page.performOk());
			assertFalse(store.getBoolean(IAdvprojectConstants.P_CREATE_LINKER_SCRIPT));
			assertEquals("objcopy %1$s", store.getString(IAdvprojectConstants.P_MULTICORE_SLAVE_TEMPLATE));

			ScreenDriver.click(ScreenDriver.button(shell, JFaceResources.getString("defaults")));
			assertTrue(create.getSelection());
			assertEquals(template, command.getText());
			assertTrue(page.performOk());
			// Saving the restored values leaves each key reporting isDefault.
			assertTrue(store.isDefault(IAdvprojectConstants.P_CREATE_LINKER_SCRIPT));
			assertTrue(store.isDefault(IAdvprojectConstants.P_MULTICORE_SLAVE_TEMPLATE));
		} finally {
			shell.dispose();
			store.setToDefault(IAdvprojectConstants.P_CREATE_LINKER_SCRIPT);
			store.setToDefault(IAdvprojectConstants.P_MULTICORE_SLAVE_TEMPLATE);
		}
	}
}
