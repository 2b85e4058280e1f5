package com.fenvavio.advproject.properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvavio.advproject.TestRuntime;
import com.fenvavio.advproject.common.ScreenDriver;
import com.fenvavio.config.database.TargetConfig;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import start.Start;

class MCUPropertyPageTest {

	@BeforeAll
	static void boot() throws Exception {
		TestRuntime.boot();
	}

	/** The page on the project, shown in the shell. */
	private static MCUPropertyPage open(Shell shell, IProject project) {
		MCUPropertyPage page = new MCUPropertyPage();
		page.setElement(project);
		page.createControl(shell);
		page.setVisible(true);
		return page;
	}

	/** Job 10: a confirmed switch to another part on "MCU Settings" is saved in the project with the device chosen. */
	@Test
	void partSwitchIsSaved() throws Exception {
		IProject project = Start.createProject("T4_props", "LPC1768", false);
		Shell shell = TestRuntime.shell();
		try {
			MCUPropertyPage page = open(shell, project);
			ScreenDriver.answer(0, null); // Yes to the question on changing the part
			ScreenDriver.pickPart(page.getControl(), "LPC845");
			ScreenDriver.answer(0, null); // OK to the device change (package, core)
			assertTrue(page.performOk());
		} finally {
			shell.dispose();
		}
		assertEquals("LPC845", TargetConfig.findTargetConfig("T4_props").getVendorPackage().getChip());
		TargetConfig stored = new TargetConfig(project);
		assertEquals("LPC845", stored.getVendorPackage().getChip());
		assertEquals("LPC845", stored.getMap().get("package"));
		assertEquals("cm0plus", stored.getMap().get("core"));
	}

	/** Job 10 rule: a refused switch keeps the part, and Restore Defaults undoes a switch so OK saves nothing. */
	@Test
	void refusedOrRevertedSwitchKeepsThePart() throws Exception {
		IProject project = Start.createProject("T4_props2", "LPC1768", false);
		Shell shell = TestRuntime.shell();
		try {
			MCUPropertyPage page = open(shell, project);
			ScreenDriver.answer(1, null); // No
			ScreenDriver.pickPart(page.getControl(), "LPC845");
			assertEquals("LPC1768", page.getTargetConfig().getVendorPackage().getChip());
			assertEquals("LPC1768", page.getProperty("chip"));

			ScreenDriver.answer(0, null);
			ScreenDriver.pickPart(page.getControl(), "LPC845");
			assertEquals("LPC845", page.getProperty("chip"));
			page.performDefaults();
			assertEquals("LPC1768", page.getTargetConfig().getVendorPackage().getChip());
			assertEquals("LPC1768", page.getProperty("chip"));
			assertTrue(page.performOk());
		} finally {
			shell.dispose();
		}
		assertEquals("LPC1768", new TargetConfig(project).getVendorPackage().getChip());
	}
}
