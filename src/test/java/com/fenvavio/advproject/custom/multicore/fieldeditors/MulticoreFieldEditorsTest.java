package com.fenvavio.advproject.custom.multicore.fieldeditors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvavio.advproject.TestRuntime;
import com.fenvavio.advproject.custom.OptionEditors;
import com.fenvavio.config.info.IMulticoreInfo;
import com.fenvavio.config.info.MulticoreSlavesInfo;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.internal.registry.ExtensionRegistry;
import org.eclipse.core.runtime.ContributorFactoryOSGi;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import start.Start;

class MulticoreFieldEditorsTest {

	/** The multicore facts of a two-core part, contributed for the test through a linker handler. */
	public static class TwoCores implements IMulticoreInfo {
		@Override
		public void setTool(ITool tool) {
		}

		@Override
		public String getSlaveInfo() {
			return MASTER;
		}

		@Override
		public MulticoreSlavesInfo[] getSlavesInfo() {
			return new MulticoreSlavesInfo[0];
		}

		@Override
		public int getNumCores(String chip) {
			return 2;
		}

		@Override
		public String[] getMulticoreSlaves(IOption option, String role, String vendor, String chip, String core) {
			return new String[] { "core1,false,,", "core2,false,," };
		}
	}

	private static final String HANDLER = "<plugin><extension id=\"t3multicore\" point=\"com.fenvavio.advproject.linker\">" //$NON-NLS-1$
			+ "<linker vendor=\"NXP\" part=\"LPC55S69\" nature=\"c\" script=\"linker/generic_c.ld\" startSymbol=\"ResetISR\" multicoreInfo=\"" //$NON-NLS-1$
			+ TwoCores.class.getName() + "\"/></extension></plugin>"; //$NON-NLS-1$

	private static IConfiguration cfg;
	private static ITool linker;

	@BeforeAll
	static void boot() throws Exception {
		TestRuntime.boot();
		cfg = ManagedBuildManager.getBuildInfo(Start.createProject("t3_multicore", "LPC55S69", false)).getDefaultConfiguration();
		linker = cfg.getTargetTool();
	}

	/** Job 8: on a multicore part the master editor merges the stored slaves onto the part's and writes the checks; the slave's editor is its name. */
	@Test
	void masterEditorListsAndWritesSlaves() throws Exception {
		IOption master = linker.getOptionBySuperClassId("com.fenvavio.advproject.link.multicore.master");
		IOption slave = linker.getOptionBySuperClassId("com.fenvavio.advproject.link.multicore.slave");
		ManagedBuildManager.setOption(cfg, linker, master, "core2,true,SRAMX,${workspace_loc:/p/c2.o};gone,true,SRAM,x.o");
		Shell shell = TestRuntime.shell();
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		Object token = ((ExtensionRegistry) registry).getTemporaryUserToken();
		registry.addContribution(new ByteArrayInputStream(HANDLER.getBytes(StandardCharsets.UTF_8)),
				ContributorFactoryOSGi.createContributor(Platform.getBundle("com.fenvavio.advproject")), false, null, null, token);
		try {
			FieldEditor editor = OptionEditors.open(cfg, linker, master, shell);
			Table table = OptionEditors.controls(shell, Table.class).get(0);
			assertEquals(2, table.getItemCount());
			assertEquals("core1", table.getItem(0).getText(0));
			assertFalse(table.getItem(0).getChecked());
			assertEquals("SRAMX", table.getItem(1).getText(1));
			assertTrue(table.getItem(1).getChecked());

			// the user checks core1, which has no link section or object yet
			table.getItem(0).setChecked(true);
			Event check = new Event();
			check.item = table.getItem(0);
			check.detail = SWT.CHECK;
			table.notifyListeners(SWT.Selection, check);
			assertEquals("core1,true,,;core2,true,SRAMX,${workspace_loc:/p/c2.o}", master.getStringValue());
			assertFalse(editor.isValid());

			Shell slaveShell = TestRuntime.shell();
			assertNotNull(OptionEditors.open(cfg, linker, slave, slaveShell));
			assertEquals("Multicore slave", OptionEditors.controls(slaveShell, Label.class).get(0).getText());
			slaveShell.dispose();
		} finally {
			assertTrue(registry.removeExtension(registry.getExtension("com.fenvavio.advproject.t3multicore"), token));
			shell.dispose();
		}
	}
}
