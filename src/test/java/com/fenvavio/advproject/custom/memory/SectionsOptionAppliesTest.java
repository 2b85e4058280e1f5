/*
 * Checks the applicability calculator of the linker's memory sections option on a project for
 * LPC1768. The option must be enabled only while the linker script is managed, shown, kept off the
 * command line, and tied to its project. The C and C++ linkers each have their own sections and
 * manage options. The test turns the C++ manage option off first, to show the C option stays
 * enabled, and then turns the C one off.
 */
package com.fenvavio.advproject.custom.memory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvavio.advproject.TestRuntime;
import com.fenvavio.advproject.custom.OptionEditors;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IOptionApplicability;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import start.Start;

class SectionsOptionAppliesTest {

	private static IProject project;
	private static IConfiguration cfg;

	@BeforeAll
	static void boot() throws Exception {
		TestRuntime.boot();
		project = Start.createProject("t3_sectionsApplies", "LPC1768", false);
		cfg = ManagedBuildManager.getBuildInfo(project).getDefaultConfiguration();
	}

	/** Job 7: the sections option is enabled while its linker's script is managed, shown, kept off the command line. */
	@Test
	void enabledWhileTheLinkerScriptIsManaged() throws Exception {
		ITool linker = cfg.getTargetTool();
		ITool cppLinker = OptionEditors.tool(cfg, "com.fenvavio.advproject.link.cpp.linker");
		IOption sections = linker.getOptionBySuperClassId("com.fenvavio.advproject.link.memory.sections");
		IOption cppSections = cppLinker.getOptionBySuperClassId("com.fenvavio.advproject.link.memory.sections.cpp");
		// The C option's calculator is also asked about the C++ option; the tool argument decides
		// which manage option it reads.
		IOptionApplicability applies = sections.getApplicabilityCalculator();

		assertTrue(applies.isOptionEnabled(cfg, linker, sections));
		ManagedBuildManager.setOption(cfg, cppLinker, cppLinker.getOptionBySuperClassId("com.fenvavio.advproject.link.cpp.manage"), false);
		// The message names the rule that the C++ linker reads its own manage option.
		assertFalse(applies.isOptionEnabled(cfg, cppLinker, cppSections), "the C++ linker reads its own manage option");
		assertTrue(applies.isOptionEnabled(cfg, linker, sections));
		ManagedBuildManager.setOption(cfg, linker, linker.getOptionBySuperClassId("com.fenvavio.advproject.link.manage"), false);
		assertFalse(applies.isOptionEnabled(cfg, linker, sections));

		assertTrue(applies.isOptionVisible(cfg, linker, sections));
		assertFalse(applies.isOptionUsedInCommandLine(cfg, linker, sections));
		// The cast exposes the project the calculator resolved from the configuration.
		assertEquals(project, ((SectionsOptionApplies) applies).getProject());
	}
}
