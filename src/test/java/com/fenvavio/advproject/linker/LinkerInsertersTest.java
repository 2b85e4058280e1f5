/*
 * Tests the linker-script inserters. Each case builds a LinkerScriptUtils from a fixed memory map
 * of four regions plus a few build macros, and optionally gives the inserter a workspace project.
 * The inserter writes into a StringWriter, and the test compares the output, split into lines,
 * with the exact expected text. The cases cover the text, data, BSS and section-table blocks,
 * section files under a project's "linkscripts" folder, and the INCLIST group built from an
 * include-list file.
 */
package com.fenvavio.advproject.linker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenvavio.advproject.TestRuntime;
import com.fenvavio.config.database.ConfigMemory;
import com.fenvavio.config.database.partssupport.ILinkerInserter;
import com.fenvavio.config.database.partssupport.LinkerBuildMacros;
import com.fenvavio.config.database.partssupport.LinkerScriptUtils;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LinkerInsertersTest {

	/**
	 * Every expected line starts with this indent, the same one that begins the marker line handed
	 * to insert.
	 */
	private static final String IN = "    ";
	/**
	 * The one line the BSS inserter gives for this memory map, whether or not the project holds a
	 * bss_section.ld file.
	 */
	private static final String LICENCE_MSG = IN + "/* Multiple bss regions not supported with this license */";

	@BeforeAll
	static void boot() throws Exception {
		// Starts the runtime once for the class, because some tests create workspace projects and
		// files.
		TestRuntime.boot();
	}

	/** Two flash and two RAM regions, as a part's memory map gives them. */
	private static LinkerScriptUtils utils(String iohMemory) {
		LinkerBuildMacros macros = new LinkerBuildMacros(null);
		macros.addBuildMacro("text_align", "8");
		macros.addBuildMacro("data_align", "4");
		// CODE names the flash region that DATA blocks load from, shown as "AT>MFlash512" in the
		// expected output, and the value that replaces ${CODE} in a project section file.
		macros.addBuildMacro("CODE", "MFlash512");
		// May be null; the tests pass null, "RAM" and "ramahb32" to show when the IOHandler line
		// appears.
		macros.addBuildMacro("iohMemory", iohMemory);
		// MFlash512 covers 0 to 0x80000, and MFlashB follows at 0x80000. In the expected output
		// only the second region of each kind (MFlashB/Flash2 and RamAHB32/RAM2) gets its own text
		// or data block.
		ConfigMemory[] memory = { new ConfigMemory("MFlash512", "Flash", ConfigMemory.FLASH, 0, 0x80000),
				new ConfigMemory("RamLoc32", "RAM", ConfigMemory.RAM, 0x10000000, 0x8000),
				new ConfigMemory("MFlashB", "Flash2", ConfigMemory.FLASH, 0x80000, 0x10000),
				new ConfigMemory("RamAHB32", "RAM2", ConfigMemory.RAM, 0x2007c000, 0x8000) };
		return new LinkerScriptUtils(macros, memory, null, false);
	}

	private static List<String> insert(ILinkerInserter inserter, IProject project, LinkerScriptUtils utils)
			throws Exception {
		StringWriter w = new StringWriter();
		// Set before insert so the inserter can look in the project's linkscripts folder; null
		// means no project.
		inserter.setProject(project);
		inserter.insert(w, utils, IN + "/* INSERT " + inserter.getName() + " */");
		// lines() drops the terminators, so a leading "" in an expectation means the output starts
		// with a newline, and a trailing "" means it ends with a blank line.
		return w.toString().lines().toList();
	}

	/** Rule: TEXT, DATA, BSS and SECTION_TABLE (both licence-limited) inserters for two flash and two RAM regions. */
	@Test
	void regionInsertersForTwoFlashAndTwoRam() throws Exception {
		// One block for Flash2, aligned by text_align (8), placed in MFlashB, with input patterns
		// for both the region name and the id.
		assertEquals(List.of("", IN + ".text_Flash2 : ALIGN(8)", IN + "{", IN + "   FILL(0xff)",
				IN + "\t*(.text_Flash2*) /* for compatibility with previous releases */",
				IN + "\t*(.text_MFlashB*) /* for compatibility with previous releases */",
				IN + "\t*(.text.$Flash2*)", IN + "\t*(.text.$MFlashB*)", IN + "\t*(.rodata.$Flash2*)",
				IN + "\t*(.rodata.$MFlashB*)", IN + "} > MFlashB"),
				insert(new LinkerTextSectionInserter(), null, utils(null)));

		// The data block for RAM2 uses data_align (4), runs in RamAHB32 and loads from CODE
		// (MFlash512).
		List<String> data = List.of("", IN + "/* DATA section for RamAHB32 */", IN + ".data_RAM2 : ALIGN(4)", IN + "{",
				IN + "   FILL(0xff)", IN + "   PROVIDE(__start_data_RAM2 = .) ;", IN + "   *(.ramfunc.$RAM2*)",
				IN + "   *(.ramfunc.$RamAHB32*)", IN + "   *(.data.$RAM2*)", IN + "   *(.data.$RamAHB32*)",
				IN + "   . = ALIGN(4) ;", IN + "   PROVIDE(__end_data_RAM2 = .) ;", IN + "} > RamAHB32 AT>MFlash512");
		assertEquals(data, insert(new LinkerDataSectionInserter(), null, utils(null)));
		// "RAM" is the first RAM region's name, so the output for RAM2 is unchanged.
		assertEquals(data, insert(new LinkerDataSectionInserter(), null, utils("RAM")));
		// "ramahb32" matches the RamAHB32 id despite the case and adds exactly one line.
		List<String> ioh = insert(new LinkerDataSectionInserter(), null, utils("ramahb32"));
		assertEquals(data.size() + 1, ioh.size());
		// Index 8 comes after the two ramfunc lines and before the .data patterns, indented four
		// spaces deeper than the rest.
		assertEquals(IN + "    *(.ioh_*) /* IOHandler code */", ioh.get(8));

		assertEquals(List.of(LICENCE_MSG), insert(new LinkerBssSectionInserter(), null, utils(null)));

		// Load address, address and size for .data and then .data_RAM2; BSS has only the .bss
		// entry, which matches the BSS inserter's licence message.
		assertEquals(List.of("", IN + "/* Global Section Table */", IN + ". = ALIGN(4) ;",
				IN + "__section_table_start = .;", IN + "__data_section_table = .;",
				IN + "LONG(LOADADDR(.data));", IN + "LONG(    ADDR(.data));", IN + "LONG(  SIZEOF(.data));",
				IN + "LONG(LOADADDR(.data_RAM2));", IN + "LONG(    ADDR(.data_RAM2));",
				IN + "LONG(  SIZEOF(.data_RAM2));", IN + "__data_section_table_end = .;",
				IN + "__bss_section_table = .;", IN + "LONG(    ADDR(.bss));", IN + "LONG(  SIZEOF(.bss));",
				IN + "__bss_section_table_end = .;", IN + "__section_table_end = . ;",
				IN + "/* End of Global Section Table */", ""),
				insert(new LinkerSectionTableInserter(), null, utils(null)));
	}

	/** Rule: a project section file replaces an inserter's lines, but not the licence-limited BSS message. */
	@Test
	void projectSectionFileOverridesButNotTheLicenceLimit() throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("INS_override");
		project.create(null);
		project.open(null);
		IFolder folder = project.getFolder("linkscripts");
		folder.create(true, true, null);
		// In the template, %1$s takes the region name (Flash2), %2$s takes the id (MFlashB), and
		// ${CODE} is expanded from the build macros.
		folder.getFile("text_section.ld").create(stream(".text_%1$s : { *(.t_%2$s) } > %2$s /* after ${CODE} */\n"),
				true, null);
		folder.getFile("bss_section.ld").create(stream(".bss_%1$s : { } > %2$s\n"), true, null);

		// The file's single line replaces the whole generated block, with no leading blank line,
		// and gets the marker line's indent.
		assertEquals(List.of(IN + ".text_Flash2 : { *(.t_MFlashB) } > MFlashB /* after MFlash512 */"),
				insert(new LinkerTextSectionInserter(), project, utils(null)));
		assertEquals(List.of(LICENCE_MSG), insert(new LinkerBssSectionInserter(), project, utils(null)));
	}

	/** Rule: INCLIST groups each library of the include list once, blank lines and double spaces adding none. */
	@Test
	void incListGroupsEachLibraryOnce(@TempDir Path tmp) throws Exception {
		Path list = tmp.resolve("newlib.nohost_c");
		// Two spaces between the first two names and an empty line; the expectation still has
		// three libraries, each once.
		Files.writeString(list, "libgcc.a  libc.a\n\nlibm.a\n");
		LinkerScriptUtils utils = utils(null);
		// inclistbase gives the full path of the list file to read.
		utils.getMacros().addBuildMacro("inclistbase", list.toString());
		// GROUP lines are indented one space more than the marker line.
		String in = IN + " ";
		assertEquals(List.of(in + "GROUP(", in + "libgcc.a", in + "libc.a", in + "libm.a", in + ")"),
				insert(new LinkerIncListInserter(), null, utils));
		// A prefix of "/lib" gives "/lib/libgcc.a", so a slash is placed between the prefix and
		// each name.
		utils.getMacros().addBuildMacro("inclistprefix", "/lib");
		assertEquals(List.of(in + "GROUP(", in + "/lib/libgcc.a", in + "/lib/libc.a", in + "/lib/libm.a", in + ")"),
				insert(new LinkerIncListInserter(), null, utils));
	}

	/**
	 * Gives UTF-8 bytes for IFile.create.
	 */
	private static ByteArrayInputStream stream(String text) {
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}
}
