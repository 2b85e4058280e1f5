/*
 * Checks the value handler of the linker sections option, which copies a value from an option into
 * the same-based option of the tool it is given. Two projects for LPC1768 are made. Edits go into
 * the second project's option, while the handler is called with the first project's configuration
 * and linker, so any change to the first project's option comes from the handler alone.
 */
package com.fenvavio.advproject.custom.memory;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvavio.advproject.TestRuntime;
import com.fenvavio.advproject.custom.OptionEditors;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedOptionValueHandler;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.internal.core.Option;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import start.Start;

class SectionsOptionHandlerTest {

	private static final String SECTIONS = "com.fenvavio.advproject.link.memory.sections"; //$NON-NLS-1$

	@BeforeAll
	static void boot() throws Exception {
		TestRuntime.boot();
	}

	/** Job 6: the sections handler copies an edited value into the tool's own option on apply and open, and refuses an option the tool lacks. */
	@Test
	void copiesIntoTheToolsOwnOption() throws Exception {
		IConfiguration cfg = ManagedBuildManager.getBuildInfo(Start.createProject("t3_sectionsA", "LPC1768", false)).getDefaultConfiguration();
		IConfiguration edited = ManagedBuildManager.getBuildInfo(Start.createProject("t3_sectionsB", "LPC1768", false)).getDefaultConfiguration();
		ITool linker = cfg.getTargetTool();
		IOption own = linker.getOptionBySuperClassId(SECTIONS);
		IOption copy = edited.getTargetTool().getOptionBySuperClassId(SECTIONS);
		// The handler belongs to the target option, and handleValue receives the other project's
		// option as the source.
		IManagedOptionValueHandler handler = ((Option) own).getValueHandler();

		String[] value = { "isd=*(.a);region=RAM2;type=.bss" };
		ManagedBuildManager.setOption(edited, edited.getTargetTool(), copy, value);
		assertTrue(handler.handleValue(cfg, linker, copy, null, IManagedOptionValueHandler.EVENT_APPLY));
		assertArrayEquals(value, own.getStringListValue());
		// An empty list is copied on open too, not skipped, so the target ends up empty.
		ManagedBuildManager.setOption(edited, edited.getTargetTool(), copy, new String[0]);
		assertTrue(handler.handleValue(cfg, linker, copy, null, IManagedOptionValueHandler.EVENT_OPEN));
		assertArrayEquals(new String[0], own.getStringListValue());

		ITool cppLinker = OptionEditors.tool(cfg, "com.fenvavio.advproject.link.cpp.linker");
		// The C++ linker has no option based on SECTIONS, so apply returns false for it, while
		// close still returns true.
		assertFalse(handler.handleValue(cfg, cppLinker, copy, null, IManagedOptionValueHandler.EVENT_APPLY));
		assertTrue(handler.handleValue(cfg, cppLinker, copy, null, IManagedOptionValueHandler.EVENT_CLOSE));
	}
}
