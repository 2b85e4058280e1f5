/*
 * Checks the custom field editors of the linker's memory options. Each editor is opened through
 * OptionEditors.open on a fresh shell and driven by firing SWT Selection events at its controls. A
 * project for LPC1768 is created once and its configuration shared. Each test gets its own shell
 * and disposes it afterwards, so the lookups by index find only that test's editor. Results are
 * read back from the option values.
 */
package com.fenvavio.advproject.custom.memory;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvavio.advproject.TestRuntime;
import com.fenvavio.advproject.custom.OptionEditors;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.ToolBar;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import start.Start;

class MemoryFieldEditorsTest {

	private static IConfiguration cfg;
	private static ITool linker;
	private Shell shell;

	@BeforeAll
	static void boot() throws Exception {
		TestRuntime.boot();
		cfg = ManagedBuildManager.getBuildInfo(Start.createProject("t3_memEditors", "LPC1768", false)).getDefaultConfiguration();
		linker = cfg.getTargetTool();
	}

	@BeforeEach
	void open() {
		shell = TestRuntime.shell();
	}

	@AfterEach
	void close() {
		// The editor's controls die with the shell, so the next test starts from an empty shell.
		shell.dispose();
	}

	/** Job 8: the sections editor lists the option's rows; Add and Remove write the option at once. */
	@Test
	void sectionsEditorAddsAndRemovesRows() throws Exception {
		IOption sections = linker.getOptionBySuperClassId("com.fenvavio.advproject.link.memory.sections");
		// A single row is seeded in "isd=...;region=...;type=..." form; the table shows isd in
		// column 0 and region in column 1.
		ManagedBuildManager.setOption(cfg, linker, sections, new String[] { "isd=*(.keep);region=RAM2;type=.bss" });
		FieldEditor editor = OptionEditors.open(cfg, linker, sections, shell);
		Table table = OptionEditors.controls(shell, Table.class).get(0);
		assertEquals(1, table.getItemCount());
		assertEquals("*(.keep)", table.getItem(0).getText(0));
		assertEquals("RAM2", table.getItem(0).getText(1));

		ToolBar bar = OptionEditors.controls(shell, ToolBar.class).get(0);
		// Toolbar item 0 is Add, clicked twice. The rows get names numbered 1 and 2, so the second
		// does not reuse the first's name.
		bar.getItem(0).notifyListeners(SWT.Selection, new Event());
		bar.getItem(0).notifyListeners(SWT.Selection, new Event());
		// new rows: a free default name, the first RAM region and the first type
		assertArrayEquals(new String[] { "isd=*(.keep);region=RAM2;type=.bss",
				"isd=*(.dummySectionName1);region=SRAM_LOCAL;type=.data",
				"isd=*(.dummySectionName2);region=SRAM_LOCAL;type=.data" }, sections.getStringListValue());

		// Selecting the first row and pressing item 1, Remove, drops the seeded row. The rest move
		// up, so index 0 now holds dummySectionName1.
		table.setSelection(0);
		bar.getItem(1).notifyListeners(SWT.Selection, new Event());
		assertEquals(2, table.getItemCount());
		assertEquals("isd=*(.dummySectionName1);region=SRAM_LOCAL;type=.data", sections.getStringListValue()[0]);
		assertTrue(editor.isValid());
	}

	/** Job 8: for a project without a part, Add still writes a row, with no region. */
	@Test
	void sectionsEditorAddsWithoutAPart() throws Exception {
		// A project with part "NONE" has no regions, so Add writes the row with an empty region.
		IConfiguration none = ManagedBuildManager.getBuildInfo(Start.createProject("t3_memNone", "NONE", false)).getDefaultConfiguration();
		IOption sections = none.getTargetTool().getOptionBySuperClassId("com.fenvavio.advproject.link.memory.sections");
		OptionEditors.open(none, none.getTargetTool(), sections, shell);
		OptionEditors.controls(shell, ToolBar.class).get(0).getItem(0).notifyListeners(SWT.Selection, new Event());
		assertArrayEquals(new String[] { "isd=*(.dummySectionName1);region=;type=.data" }, sections.getStringListValue());
	}

	/** Job 8: the load-image editor shows the option value and writes the user's choice back. */
	@Test
	void loadImageEditorWritesTheChoice() throws Exception {
		IOption image = linker.getOptionBySuperClassId("com.fenvavio.advproject.link.memory.load.image");
		// The value has the form "enabled;region".
		ManagedBuildManager.setOption(cfg, linker, image, "true;SRAM_AHB");
		OptionEditors.open(cfg, linker, image, shell);
		Button enabled = OptionEditors.controls(shell, Button.class).get(0);
		Combo region = OptionEditors.controls(shell, Combo.class).get(0);
		assertTrue(enabled.getSelection());
		assertEquals("SRAM_AHB", region.getText());
		// The combo lists the part's regions in order, so index 1 selects SRAM_LOCAL.
		assertArrayEquals(new String[] { "FLASH", "SRAM_LOCAL", "SRAM_AHB" }, region.getItems());

		region.select(1);
		// In SWT, select() sends no Selection event, so it is fired here to make the editor write
		// the choice.
		region.notifyListeners(SWT.Selection, new Event());
		assertEquals("true;SRAM_LOCAL", image.getStringValue());
		enabled.setSelection(false);
		// Unticking keeps the region in the value but disables the combo.
		enabled.notifyListeners(SWT.Selection, new Event());
		assertEquals("false;SRAM_LOCAL", image.getStringValue());
		assertFalse(region.getEnabled());
	}
}
