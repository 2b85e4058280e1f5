package com.fenvavio.advproject.properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvavio.advproject.TestRuntime;
import com.fenvavio.advproject.common.ScreenDriver;
import com.fenvavio.config.database.TargetConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import start.Start;

class MCUPropertyPageTest {

	@BeforeAll
	static void boot() throws Exception {
		TestRuntime.boot();
	}

	/** The page on the project, open in a PreferenceDialog as the IDE's property dialog holds it. */
	private static PreferenceDialog open(IProject project) {
		MCUPropertyPage page = new MCUPropertyPage();
		page.setElement(project);
		PreferenceManager pages = new PreferenceManager();
		pages.addToRoot(new PreferenceNode("mcu", page));
		PreferenceDialog dialog = new PreferenceDialog(null, pages);
		dialog.setBlockOnOpen(false);
		dialog.open();
		return dialog;
	}

	/** Job 10: a project with no part gets the part picked on "MCU Settings", and the next build its memory map. */
	@Test
	void firstPartIsSaved() throws Exception {
		IProject project = Start.createProject("T4_nopart", "NoSuchPart", false);
		PreferenceDialog dialog = open(project);
		try {
			ScreenDriver.pickPart(dialog.getShell(), "LPC1768");
			ScreenDriver.press(dialog.getShell(), IDialogConstants.OK_ID);
		} finally {
			dialog.close();
		}
		assertEquals("LPC1768", TargetConfig.findTargetConfig("T4_nopart").getVendorPackage().getChip());
		assertEquals(3, new TargetConfig(project).getInfolistDB().getConfigInfo().getConfigMemory().length);
		try (Stream<Path> files = Files.list(Start.buildScripts(project))) {
			Path memory = files.filter(f -> f.toString().endsWith("_memory.ld")).findFirst().orElseThrow();
			assertTrue(Files.readString(memory).contains("SRAM_AHB (rwx) : ORIGIN = 0x2007c000, LENGTH = 0x8000"));
		}
	}

	/** Job 10 rule: the page opens on the project's part and its memory map; a confirmed switch is saved with the device chosen. */
	@Test
	void partSwitchIsSaved() throws Exception {
		IProject project = Start.createProject("T4_props", "LPC1768", false);
		PreferenceDialog dialog = open(project);
		try {
			List<Table> tables = ScreenDriver.find(dialog.getShell(), Table.class);
			assertEquals(3, tables.get(tables.size() - 1).getItemCount()); // LPC1768's memory map
			ScreenDriver.answer(0, null); // Yes to the question on changing the part
			ScreenDriver.pickPart(dialog.getShell(), "LPC845");
			ScreenDriver.answer(0, null); // OK to the device change (package, core)
			ScreenDriver.press(dialog.getShell(), IDialogConstants.OK_ID);
		} finally {
			dialog.close();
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
		PreferenceDialog dialog = open(project);
		try {
			MCUPropertyPage page = (MCUPropertyPage) dialog.getSelectedPage();
			ScreenDriver.answer(1, null); // No
			ScreenDriver.pickPart(dialog.getShell(), "LPC845");
			assertEquals("LPC1768", page.getTargetConfig().getVendorPackage().getChip());
			assertEquals("LPC1768", page.getProperty("chip"));

			ScreenDriver.answer(0, null);
			ScreenDriver.pickPart(dialog.getShell(), "LPC845");
			assertEquals("LPC845", page.getProperty("chip"));
			ScreenDriver.click(ScreenDriver.button(dialog.getShell(), JFaceResources.getString("defaults")));
			assertEquals("LPC1768", page.getTargetConfig().getVendorPackage().getChip());
			assertEquals("LPC1768", page.getProperty("chip"));
			ScreenDriver.press(dialog.getShell(), IDialogConstants.OK_ID);
		} finally {
			dialog.close();
		}
		assertEquals("LPC1768", new TargetConfig(project).getVendorPackage().getChip());
	}
}
