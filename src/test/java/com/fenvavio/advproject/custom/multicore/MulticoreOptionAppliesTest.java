/*
 * Checks the applicability calculator of the linker's multicore master and slave options. It runs
 * on C and C++ projects for the two-core LPC55S69, then on the single-core LPC845. On each
 * two-core project, both options must be visible, enabled, kept off the command line and tied to
 * their project. Once the linker's manage option is set false, master must no longer be enabled.
 * Boot runs inside the test because the class has no setup method.
 */
package com.fenvavio.advproject.custom.multicore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvavio.advproject.TestRuntime;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IOptionApplicability;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.junit.jupiter.api.Test;

import start.Start;

class MulticoreOptionAppliesTest {

	/** Job 7: the multicore options (C and C++) show on a two-core part, enabled while the script is managed, never on the command line; hidden on a single-core part. */
	@Test
	void multicoreOptionApplicability() throws Exception {
		TestRuntime.boot();
		for (boolean cpp : new boolean[] { false, true }) {
			// The cpp flag is part of the name, so the two runs create different projects.
			IProject project = Start.createProject("t3_multicoreApplies" + cpp, "LPC55S69", cpp);
			IConfiguration cfg = ManagedBuildManager.getBuildInfo(project).getDefaultConfiguration();
			ITool linker = cfg.getTargetTool();
			for (String role : new String[] { "master", "slave" }) {
				IOption option = linker.getOptionBySuperClassId("com.fenvavio.advproject.link.multicore." + role);
				IOptionApplicability applies = option.getApplicabilityCalculator();
				assertTrue(applies.isOptionVisible(cfg, linker, option), option.getId());
				assertEquals(project, ((MulticoreOptionApplies) applies).getProject());
				assertTrue(applies.isOptionEnabled(cfg, linker, option));
				assertFalse(applies.isOptionUsedInCommandLine(cfg, linker, option));
			}
			IOption master = linker.getOptionBySuperClassId("com.fenvavio.advproject.link.multicore.master");
			// Manage is turned off only after the role loop, so both roles are first checked while
			// enabled.
			ManagedBuildManager.setOption(cfg, linker, linker.getOptionBySuperClassId("com.fenvavio.advproject.link.manage"), false);
			assertFalse(master.getApplicabilityCalculator().isOptionEnabled(cfg, linker, master));
		}

		IConfiguration cfg = ManagedBuildManager.getBuildInfo(Start.createProject("t3_multicoreApplies845", "LPC845", false))
				.getDefaultConfiguration();
		ITool linker = cfg.getTargetTool();
		IOption master = linker.getOptionBySuperClassId("com.fenvavio.advproject.link.multicore.master");
		// On the single-core part the master option is hidden.
		assertFalse(master.getApplicabilityCalculator().isOptionVisible(cfg, linker, master));
	}
}
