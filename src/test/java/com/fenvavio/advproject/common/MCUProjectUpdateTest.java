/*
 * Checks how MCUProjectUpdate.createProject applies a part and its settings to an existing
 * workspace project, given a Properties map of variables. Each test makes a fresh project through
 * newProject, sets up build state or a preference, runs the importer, then reads the result back
 * through ScreenDriver.option and TargetConfig. The importer writes a "count" property into the
 * same map it reads from, so the map is both input and output. TestRuntime.boot must run first so
 * that the workspace and plugins exist.
 */
package com.fenvavio.advproject.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fenvavio.advproject.Activator;
import com.fenvavio.advproject.TestRuntime;
import com.fenvavio.config.database.TargetConfig;

import java.util.Properties;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.preference.IPreferenceStore;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MCUProjectUpdateTest {

	@BeforeAll
	static void boot() throws Exception {
		TestRuntime.boot();
	}

	/**
	 * Creates and opens a project of that name in the workspace root; each test passes its own
	 * name because creating a project that already exists fails.
	 */
	private static IProject newProject(String name) throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		project.create(null);
		project.open(null);
		return project;
	}

	/** Job 9 rule: the importer skips every setting whose variable was not given (no GCC name, no script). */
	@Test
	void settingsWithoutValuesAreSkipped() throws Exception {
		IProject project = newProject("T4_update");
		ManagedBuildManager.createManagedProject(project, "com.fenvavio.advproject.projecttype.exe", false);
		IConfiguration cfg = ManagedBuildManager.getBuildInfo(project).getDefaultConfiguration();
		// The script is set before the import so the later check can show the import left it alone
		// when the data names no script.
		ManagedBuildManager.setOption(cfg, cfg.getTargetTool(), ScreenDriver.option(cfg, "script"), "own.ld");
		// The arch value is recorded beforehand for the same reason: the data gives no GCC name,
		// so arch must come out unchanged.
		Object arch = ScreenDriver.option(cfg, "arch").getValue();
		Properties data = new Properties();
		data.setProperty("chip", "LPC55S69");
		// A "false" linkerscript is expected to turn the linker's manage option off, as the last
		// option check shows.
		data.setProperty("linkerscript", "false");
		TargetConfig target = new TargetConfig();
		// Binding the target to the project makes createProject write the part there; reading it
		// back through a new TargetConfig(project) shows it was stored on the project, not only in
		// this object.
		target.setProject(project);

		new MCUProjectUpdate().createProject(project, target, data, null);

		assertEquals(arch, ScreenDriver.option(cfg, "arch").getValue());
		assertEquals(Boolean.TRUE, ScreenDriver.option(cfg, "thumb").getValue());
		assertEquals("own.ld", ScreenDriver.option(cfg, "script").getValue());
		assertEquals(Boolean.FALSE, ScreenDriver.option(cfg, "manage").getValue());
		assertEquals("LPC55S69", new TargetConfig(project).getVendorPackage().getChip());
		assertEquals("1", data.getProperty("count"));
	}

	/** Job 9 rule: a Makefile project gets no part unless the preference allows MCU settings on it; the call is counted either way. */
	@Test
	void makefileProjectNeedsThePreference() throws Exception {
		IProject project = newProject("T4_make");
		IProjectDescription description = project.getDescription();
		// Only the C nature is set, with no managed-build project type, so the importer treats
		// this as a Makefile project.
		description.setNatureIds(new String[] { "org.eclipse.cdt.core.cnature" });
		project.setDescription(description, null);
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		Properties data = new Properties();
		data.setProperty("chip", "LPC845");
		TargetConfig target = new TargetConfig();
		try {
			// With the preference off the importer leaves the target without a part, yet still
			// sets count to 1.
			store.setValue("allowMakeMcuSettings", false);
			new MCUProjectUpdate().createProject(project, target, data, null);
			assertNull(target.getVendorPackage());
			assertEquals("1", data.getProperty("count"));
		} finally {
			// Restoring the default in finally keeps a failed assertion from leaving the
			// preference off for later tests; the second call relies on the default allowing MCU
			// settings.
			store.setToDefault("allowMakeMcuSettings");
		}
		// The same data map is reused, so its count climbs from 1 to 2.
		new MCUProjectUpdate().createProject(project, target, data, null);
		assertEquals("LPC845", target.getVendorPackage().getChip());
		assertEquals("2", data.getProperty("count"));
	}
}
