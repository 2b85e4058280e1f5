package com.fenvavio.advproject.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvavio.advproject.TestRuntime;
import com.fenvavio.advproject.mbswizard.ConfigPage;
import com.fenvavio.config.database.ConfigInfo;
import com.fenvavio.config.database.ConfigMemory;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MCUCommonPageUITest {

	@BeforeAll
	static void boot() throws Exception {
		TestRuntime.boot();
	}

	private static ConfigMemory[] memory(ConfigPage page) {
		return page.getTargetConfig().getInfolistDB().getConfigInfo().getConfigMemory();
	}

	/**
	 * Job 9/10 rule: a confirmed switch to another part carries an edited memory map over while "Preserve memory
	 * configuration" is ticked, else takes the new part's map; it enables "Preserve project configuration".
	 */
	@Test
	void partSwitchKeepsAnEditedMemoryMapOnlyWhenAsked() {
		Shell shell = TestRuntime.shell();
		try {
			ConfigPage page = new ConfigPage();
			page.createControl(shell);
			page.setVisible(true);
			ScreenDriver.pickPart(page.getControl(), "LPC1768");
			// the map as the memory editor leaves it: flash halved
			ConfigInfo info = page.getTargetConfig().getInfolistDB().getConfigInfo();
			ConfigMemory[] edited = info.getConfigMemory().clone();
			edited[0] = new ConfigMemory(edited[0]);
			edited[0].setSize(0x40000);
			info.setConfigMemory(edited);
			Button keepProject = ScreenDriver.button(shell, "Preserve project configuration");
			assertFalse(keepProject.isEnabled());

			ScreenDriver.answer(0, null); // Yes to the question on changing the part
			ScreenDriver.pickPart(page.getControl(), "LPC845");
			assertEquals("LPC845", page.getTargetConfig().getVendorPackage().getChip());
			assertEquals(3, memory(page).length);
			assertEquals(0x40000, memory(page)[0].getSize());
			assertEquals(ConfigMemory.toXML(memory(page)), page.getProperty("memoryConfig"));
			assertTrue(keepProject.isEnabled());

			Button keepMemory = ScreenDriver.button(shell, "Preserve memory configuration");
			keepMemory.setSelection(false);
			ScreenDriver.click(keepMemory);
			ScreenDriver.answer(0, null);
			ScreenDriver.pickPart(page.getControl(), "LPC55S69");
			assertEquals(4, memory(page).length);
			assertEquals(0x98000, memory(page)[0].getSize());
		} finally {
			shell.dispose();
			CommonProjectUtils.setData(null);
		}
	}
}
