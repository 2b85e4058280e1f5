package com.fenvavio.advproject.custom.multicore.fieldeditors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.fenvavio.advproject.TestRuntime;
import com.fenvavio.advproject.custom.OptionEditors;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import start.Start;

class MulticoreFieldEditorsTest {

	private static IConfiguration cfg;
	private static ITool linker;

	@BeforeAll
	static void boot() throws Exception {
		TestRuntime.boot();
		cfg = ManagedBuildManager.getBuildInfo(Start.createProject("t3_multicore", "LPC55S69", false)).getDefaultConfiguration();
		linker = cfg.getTargetTool();
	}

	/** Job 8: on a two-core part the master editor lists its slave core, merged with the stored entry, and writes the checks; the slave's editor is its name. */
	@Test
	void masterEditorListsAndWritesSlaves() throws Exception {
		IOption master = linker.getOptionBySuperClassId("com.fenvavio.advproject.link.multicore.master");
		IOption slave = linker.getOptionBySuperClassId("com.fenvavio.advproject.link.multicore.slave");
		ManagedBuildManager.setOption(cfg, linker, master, "core1,false,SRAMX,;gone,true,SRAM,x.o");
		Shell shell = TestRuntime.shell();
		try {
			FieldEditor editor = OptionEditors.open(cfg, linker, master, shell);
			Table table = OptionEditors.controls(shell, Table.class).get(0);
			assertEquals(1, table.getItemCount());
			assertEquals("core1", table.getItem(0).getText(0));
			assertEquals("SRAMX", table.getItem(0).getText(1));
			assertFalse(table.getItem(0).getChecked());

			// the user checks core1, which has no object yet
			table.getItem(0).setChecked(true);
			Event check = new Event();
			check.item = table.getItem(0);
			check.detail = SWT.CHECK;
			table.notifyListeners(SWT.Selection, check);
			assertEquals("core1,true,SRAMX,", master.getStringValue());
			assertFalse(editor.isValid());

			Shell slaveShell = TestRuntime.shell();
			assertNotNull(OptionEditors.open(cfg, linker, slave, slaveShell));
			assertEquals("Multicore slave", OptionEditors.controls(slaveShell, Label.class).get(0).getText());
			slaveShell.dispose();
		} finally {
			shell.dispose();
		}
	}

	/** Job 8: in the page's grid of three columns the slave's label fills its row. */
	@Test
	void slaveEditorFillsItsRow() throws Exception {
		Shell shell = TestRuntime.shell();
		try {
			MulticoreEmptyFieldEditor editor = (MulticoreEmptyFieldEditor) OptionEditors.open(cfg, linker,
					linker.getOptionBySuperClassId("com.fenvavio.advproject.link.multicore.slave"), shell);
			editor.adjustForNumColumns(3); // as the field editor page does once it knows its widest editor
			assertEquals(3, ((GridData) OptionEditors.controls(shell, Label.class).get(0).getLayoutData()).horizontalSpan);
		} finally {
			shell.dispose();
		}
	}
}
