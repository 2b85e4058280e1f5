/*
 * Checks that the library-header choice of the compiler and assembler rewrites other options of
 * the same tool. One project for LPC845 is created in boot and shared. The test sets each choice
 * on both tools, then reads back the compiler's defines list and the assembler's flags string.
 */
package com.fenvavio.advproject.custom;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenvavio.advproject.TestRuntime;

import java.util.List;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import start.Start;

class OptionHandlerTest {

	private static final String HDRLIB = "com.fenvavio.advproject.gcc.hdrlib."; //$NON-NLS-1$
	private static IConfiguration cfg;

	@BeforeAll
	static void boot() throws Exception {
		TestRuntime.boot();
		cfg = ManagedBuildManager.getBuildInfo(Start.createProject("t3_headers", "LPC845", false)).getDefaultConfiguration();
	}

	/** Job 6: the library-header choice swaps the library symbol in the compiler's defines and the assembler's flags. */
	@Test
	void headerChoiceSetsTheLibrarySymbol() throws Exception {
		ITool gcc = OptionEditors.tool(cfg, "com.fenvavio.advproject.gcc");
		ITool gas = OptionEditors.tool(cfg, "com.fenvavio.advproject.gas");
		IOption defines = gcc.getOptionBySuperClassId("com.fenvavio.advproject.gcc.option.preprocessor.def.symbols");
		IOption flags = gas.getOptionBySuperClassId("com.fenvavio.advproject.gas.asm.option.flags");
		// The defines start with __NEWLIB__ so the first case shows that symbol being replaced
		// rather than a second one added.
		ManagedBuildManager.setOption(cfg, gcc, defines, new String[] { "DEBUG", "__NEWLIB__" });

		// Each row holds the choice suffix, the expected defines as a List toString, and the
		// expected assembler flags. The order matters: "none" after "codered" shows the symbol
		// removed, and "newlibnano" shows it maps to __NEWLIB__.
		String[][] cases = { { "codered", "[DEBUG, __REDLIB__]", "-c -x assembler-with-cpp -D__REDLIB__" },
				{ "none", "[DEBUG]", "-c -x assembler-with-cpp" },
				{ "newlibnano", "[DEBUG, __NEWLIB__]", "-c -x assembler-with-cpp -D__NEWLIB__" } };
		for (String[] c : cases) {
			ManagedBuildManager.setOption(cfg, gcc, gcc.getOptionBySuperClassId("com.fenvavio.advproject.gcc.hdrlib"), HDRLIB + c[0]);
			ManagedBuildManager.setOption(cfg, gas, gas.getOptionBySuperClassId("com.fenvavio.advproject.gas.hdrlib"), HDRLIB + c[0]);
			// The choice suffix is passed as the message, so a failure names its case.
			assertEquals(c[1], List.of(defines.getStringListValue()).toString(), c[0]);
			assertEquals(c[2], flags.getStringValue(), c[0]);
		}
	}
}
