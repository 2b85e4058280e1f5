/*
 * Tests the MCU wizard page ConfigPage and its finish step ConfigPageOp. One test drives a real
 * NewCProjectWizard dialog through ScreenDriver, then reads the new project's saved part, memory
 * map and build options. One test checks how the page's "linkerscript" property comes from the
 * published project type and the preference. One test runs ConfigPageOp against a minimal CDT
 * project wizard. The page reads shared static state from MBSCustomPageManager page properties and
 * CommonProjectUtils data, so the tests reset that state in finally blocks.
 */
package com.fenvavio.advproject.mbswizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvavio.advproject.Activator;
import com.fenvavio.advproject.TestRuntime;
import com.fenvavio.advproject.common.CommonProjectUtils;
import com.fenvavio.advproject.common.ScreenDriver;
import com.fenvavio.advproject.linker.CreateLinkerScript2;
import com.fenvavio.advproject.preferences.IAdvprojectConstants;
import com.fenvavio.config.database.ConfigMemory;
import com.fenvavio.config.database.TargetConfig;

import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

import org.eclipse.cdt.internal.ui.wizards.ICDTCommonProjectWizard;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.ui.wizards.MBSCustomPageManager;
import org.eclipse.cdt.ui.wizards.NewCProjectWizard;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ConfigPageTest {

	/**
	 * Project type ids as published under MBSCustomPageManager.PROJECT_TYPE.
	 */
	private static final String EXE = "com.fenvavio.advproject.projecttype.exe";
	private static final String LIB = "com.fenvavio.advproject.projecttype.lib";

	@BeforeAll
	static void boot() throws Exception {
		TestRuntime.boot();
	}

	/** Job 9: the part picked on the wizard's MCU page and its memory map reach the new project on Finish. */
	@Test
	void finishAppliesThePickedPart() throws Exception {
		NewCProjectWizard wizard = new NewCProjectWizard("T4_wizard", EXE);
		WizardDialog dialog = new WizardDialog(null, wizard);
		// Without blocking, open returns, so the test can drive the dialog's widgets.
		dialog.setBlockOnOpen(false);
		try {
			dialog.open();
			ConfigPage page = (ConfigPage) dialog.getCurrentPage();
			ScreenDriver.pickPart(dialog.getShell(), "LPC845");
			List<Table> tables = ScreenDriver.find(dialog.getShell(), Table.class);
			assertTrue(tables.get(0).isVisible());
			// The last table is the memory map; LPC845 gives two regions.
			assertEquals(2, tables.get(tables.size() - 1).getItemCount()); // the memory map
			assertEquals("cortex-m0plus", page.getProperty("gccname"));
			// the memory map as the memory editor leaves it: RAM halved
			ConfigMemory[] memory = page.getTargetConfig().getInfolistDB().getConfigInfo().getConfigMemory();
			// Sizes a new ConfigMemory built from the second region, then publishes the whole map
			// as XML under memoryConfig; the saved size of 0x2000 shows that Finish takes it from
			// there.
			memory[1] = new ConfigMemory(memory[1]);
			memory[1].setSize(0x2000);
			page.setProperty("memoryConfig", ConfigMemory.toXML(memory));
			ScreenDriver.press(dialog.getShell(), IDialogConstants.FINISH_ID);
		} finally {
			// Closes the dialog even when an assertion fails, so no shell is left open for later
			// tests.
			dialog.close();
		}
		IProject project = wizard.getNewProject();
		// A new TargetConfig reads what the project saved, not the page's copy.
		TargetConfig saved = new TargetConfig(project);
		assertEquals("LPC845", saved.getVendorPackage().getChip());
		assertEquals(0x2000, saved.getInfolistDB().getConfigInfo().getConfigMemory()[1].getSize());
		IConfiguration cfg = ManagedBuildManager.getBuildInfo(project).getDefaultConfiguration();
		// The arch option id ends with the part's gccname, cortex-m0plus.
		assertEquals("com.fenvavio.advproject.gcc.arch.cortex-m0plus", ScreenDriver.option(cfg, "arch").getValue());
		assertEquals(Boolean.TRUE, ScreenDriver.option(cfg, "manage").getValue());
		// The script option holds the name built with the unexpanded ${internal_configuration}
		// macro.
		assertEquals(CreateLinkerScript2.buildScriptName(project, "${internal_configuration}"), ScreenDriver.option(cfg, "script").getValue());
	}

	/** Job 9 rule: the page's linker-script property is false for a library type, true for any other, else the preference. */
	@Test
	void linkerScriptFollowsTheProjectType() {
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		ConfigPage page = new ConfigPage();
		try {
			// With no project type, the property follows the preference.
			MBSCustomPageManager.addPageProperty(MBSCustomPageManager.PAGE_ID, MBSCustomPageManager.PROJECT_TYPE, null);
			store.setValue(IAdvprojectConstants.P_CREATE_LINKER_SCRIPT, false);
			assertEquals("false", page.getProperty("linkerscript"));
			// An executable type gives "true" even with the preference off.
			MBSCustomPageManager.addPageProperty(MBSCustomPageManager.PAGE_ID, MBSCustomPageManager.PROJECT_TYPE, EXE);
			assertEquals("true", page.getProperty("linkerscript"));
			store.setToDefault(IAdvprojectConstants.P_CREATE_LINKER_SCRIPT);
			MBSCustomPageManager.addPageProperty(MBSCustomPageManager.PAGE_ID, MBSCustomPageManager.PROJECT_TYPE, LIB);
			assertEquals("false", page.getProperty("linkerscript"));
			// a set of types, as the wizard publishes for several configurations: the first counts
			MBSCustomPageManager.addPageProperty(MBSCustomPageManager.PAGE_ID, MBSCustomPageManager.PROJECT_TYPE,
					new TreeSet<>(List.of(LIB, EXE)));
			// The TreeSet sorts the ids, and ".exe" comes before ".lib", so the first type is EXE
			// and the result is "true".
			assertEquals("true", page.getProperty("linkerscript"));
		} finally {
			// Resets the preference, the published type and the shared page data so later tests
			// start clean.
			store.setToDefault(IAdvprojectConstants.P_CREATE_LINKER_SCRIPT);
			MBSCustomPageManager.addPageProperty(MBSCustomPageManager.PAGE_ID, MBSCustomPageManager.PROJECT_TYPE, null);
			CommonProjectUtils.setData(null);
		}
	}

	/** Job 9 rule: Finish takes the project from any CDT project wizard, and without a project changes nothing. */
	@Test
	void operationFindsTheWizardsProject() throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("T4_lastProject");
		// A one-element array so the local class sees the project once it is assigned below.
		IProject[] last = new IProject[1];
		class CommonWizard extends Wizard implements ICDTCommonProjectWizard {
			@Override
			public boolean performFinish() {
				return true;
			}

			@Override
			public IProject getLastProject() {
				return last[0];
			}
		}
		// Loads the wizard page extensions so that getPageData finds the ConfigPage registered
		// under CONFIG_PAGE_ID.
		MBSCustomPageManager.loadExtensions();
		ConfigPage page = (ConfigPage) MBSCustomPageManager.getPageData(IAdvprojectConstants.CONFIG_PAGE_ID).getWizardPage();
		// ConfigPageOp reaches the project through this wizard's getLastProject.
		page.setWizard(new CommonWizard());
		page.setProperty("chip", "LPC1768");
		page.setProperty("vendor", "NXP");
		page.setProperty("gccname", "cortex-m3");
		// The shared Properties object the page publishes; "count" in it shows whether the
		// operation applied anything.
		Properties data = (Properties) MBSCustomPageManager.getPageProperty(IAdvprojectConstants.CONFIG_PAGE_ID,
				IAdvprojectConstants.P_PROPERTIES);

		// getLastProject returns null here, and "count" stays unset.
		new ConfigPageOp().run();
		assertNull(data.getProperty("count"));

		project.create(null);
		project.open(null);
		// Makes the project a managed project of the executable type before the operation runs on
		// it.
		ManagedBuildManager.createManagedProject(project, EXE, false);
		last[0] = project;
		new ConfigPageOp().run();
		assertEquals("1", data.getProperty("count"));
		assertEquals("LPC1768", new TargetConfig(project).getVendorPackage().getChip());
	}
}
