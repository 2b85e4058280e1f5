/*
 * Checks the OptionHandlerUtils lookups against the linker of a project for LPC1768 that is built
 * once in boot. The tests cover getLibtype reading a library type out of a choice id, findOption
 * and findOptionById finding an option, and getProject resolving from a tool or a configuration.
 * The first test changes the linker's library choice, while the second reads only other options.
 */
package com.fenvavio.advproject.custom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.fenvavio.advproject.TestRuntime;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import start.Start;

class OptionHandlerUtilsTest {

	private static IProject project;
	private static IConfiguration cfg;
	private static ITool linker;

	@BeforeAll
	static void boot() throws Exception {
		TestRuntime.boot();
		project = Start.createProject("t3_utils", "LPC1768", false);
		cfg = ManagedBuildManager.getBuildInfo(project).getDefaultConfiguration();
		linker = cfg.getTargetTool();
	}

	/** Rule: the library type is the segment before the last of the chosen id, or the last after "hdrlib". */
	@Test
	void libtypeOfLibraryIds() throws Exception {
		IOption libraries = linker.getOptionBySuperClassId("com.fenvavio.advproject.link.gcc.hdrlib");
		// The linker's default library choice reads as "newlib".
		assertEquals("newlib", OptionHandlerUtils.getLibtype(libraries));
		// In "...hdrlib.codered.semihost" the segment before the last one is "codered".
		ManagedBuildManager.setOption(cfg, linker, libraries, "com.fenvavio.advproject.link.gcc.hdrlib.codered.semihost");
		assertEquals("codered", OptionHandlerUtils.getLibtype(libraries));
		ITool gcc = OptionEditors.tool(cfg, "com.fenvavio.advproject.gcc");
		// Compiler choices have one segment after "hdrlib", as in the header test, so here the
		// last segment is the type.
		assertEquals("newlib", OptionHandlerUtils.getLibtype(gcc.getOptionBySuperClassId("com.fenvavio.advproject.gcc.hdrlib")));
		ITool ar = OptionEditors.tool(cfg, "com.fenvavio.advproject.ar");
		// An option that is not a library choice gives null.
		assertNull(OptionHandlerUtils.getLibtype(ar.getOptionBySuperClassId("com.fenvavio.advproject.ar.flags")));
	}

	/** Rule: options are found by extra argument ignoring case, by base id before full id, and lead to their project. */
	@Test
	void findOptionsAndProject() {
		IOption manage = linker.getOptionBySuperClassId("com.fenvavio.advproject.link.manage");
		// "MANAGE" finds the option whose extra argument differs only in case, while "header" and
		// null give null rather than throwing.
		assertSame(manage, OptionHandlerUtils.findOption(linker, "MANAGE"));
		assertNull(OptionHandlerUtils.findOption(linker, "header"));
		assertNull(OptionHandlerUtils.findOption(linker, null));
		assertSame(manage, OptionHandlerUtils.findOptionById(linker, "com.fenvavio.advproject.link.manage"));
		// The base id and the tool-specific full id both lead to the same option object.
		assertSame(manage, OptionHandlerUtils.findOptionById(linker, manage.getId()));
		assertEquals(project, OptionHandlerUtils.getProject(linker));
		assertEquals(project, OptionHandlerUtils.getProject(cfg));
	}
}
