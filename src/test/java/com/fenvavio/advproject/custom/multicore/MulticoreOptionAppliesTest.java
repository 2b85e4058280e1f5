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

	/** Job 7: the multicore options are hidden on a single-core part, enabled while the script is managed, never on the command line. */
	@Test
	void multicoreOptionApplicability() throws Exception {
		TestRuntime.boot();
		IProject project = Start.createProject("t3_multicoreApplies", "LPC845", false);
		IConfiguration cfg = ManagedBuildManager.getBuildInfo(project).getDefaultConfiguration();
		ITool linker = cfg.getTargetTool();
		IOption master = linker.getOptionBySuperClassId("com.fenvavio.advproject.link.multicore.master");
		IOptionApplicability applies = master.getApplicabilityCalculator();

		assertFalse(applies.isOptionVisible(cfg, linker, master));
		assertEquals(project, ((MulticoreOptionApplies) applies).getProject());
		assertTrue(applies.isOptionEnabled(cfg, linker, master));
		ManagedBuildManager.setOption(cfg, linker, linker.getOptionBySuperClassId("com.fenvavio.advproject.link.manage"), false);
		assertFalse(applies.isOptionEnabled(cfg, linker, master));
		assertFalse(applies.isOptionUsedInCommandLine(cfg, linker, master));
	}
}
