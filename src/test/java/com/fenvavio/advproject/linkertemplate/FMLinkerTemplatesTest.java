/*
 * Tests the FreeMarker-side linker helpers. FMCreateLinkMemory turns a part's memory map and the
 * linker tool's options into string macros. FMCreateLinkLibraries turns an include-list type into
 * a library list and writes a script from it. FMConfigMemory formats one region for templates.
 * Each helper fills a LinkerBuildMacros; the test reads the values back with getValue, or reads
 * the typed FreeMarker model through getFreemakerModel cast to a Map. The memory test changes the
 * project's tool options partway through, so the assertions that follow depend on that order.
 */
package com.fenvavio.advproject.linkertemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvavio.advproject.TestRuntime;
import com.fenvavio.config.database.ConfigInfo;
import com.fenvavio.config.database.ConfigMemory;
import com.fenvavio.config.database.TargetConfig;
import com.fenvavio.config.database.partssupport.LinkerBuildMacros;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import start.Start;

class FMLinkerTemplatesTest {

	@BeforeAll
	static void boot() throws Exception {
		TestRuntime.boot();
	}

	/**
	 * Adds chipName first, then lets FMCreateLinkMemory add its macros for the tool and memory
	 * info; toRam asks for a link-to-RAM layout.
	 */
	private static LinkerBuildMacros memoryMacros(ITool tool, ConfigInfo info, boolean toRam) throws Exception {
		LinkerBuildMacros macros = new LinkerBuildMacros(info);
		macros.addBuildMacro("chipName", info.getChipName());
		new FMCreateLinkMemory(tool, false).addLinkerBuildMacros(macros, info, toRam);
		return macros;
	}

	/** Rule: FMCreateLinkMemory's CODE, DATA, link-to-RAM, load-image and alias macros, and its errors. */
	@Test
	void memoryMacros() throws Exception {
		IProject project = Start.createProject("FMT_memory", "LPC1768", false);
		IConfiguration cfg = ManagedBuildManager.getBuildInfo(project).getDefaultConfiguration();
		ITool tool = cfg.getTargetTool();
		// Looks up the part's memory map through the target config registered under the project's
		// name.
		ConfigInfo info = TargetConfig.findTargetConfig(project.getName()).getInfolistDB().getConfigInfo();

		LinkerBuildMacros m = memoryMacros(tool, info, false);
		// For LPC1768 without options, CODE is the first flash region and DATA the first RAM
		// region, both given by id.
		assertEquals("FLASH", m.getValue("CODE"));
		assertEquals("SRAM_LOCAL", m.getValue("DATA"));
		assertEquals("false", m.getValue("LINK_TO_RAM"));
		assertEquals("false", m.getValue("PLAIN_LOAD_IMAGE"));
		assertNull(m.getValue("CODEX"));
		// The macros also map each region name to its id, so RAM2 gives SRAM_AHB and Flash gives
		// FLASH.
		assertEquals("SRAM_AHB", m.getValue("RAM2"));
		assertEquals("FLASH", m.getValue("Flash"));
		// The macro holds the text "false", but the model holds a Boolean for templates to test
		// directly.
		assertEquals(Boolean.FALSE, ((Map<?, ?>) m.getFreemakerModel()).get("LINK_TO_RAM"));

		// Linking to RAM moves CODE to the first RAM region.
		assertEquals("SRAM_LOCAL", memoryMacros(tool, info, true).getValue("CODE"));
		// With RAM only, CODE and DATA both fall on the single region IRAM.
		ConfigInfo ramOnly = new ConfigInfo();
		ramOnly.setConfigMemory(new ConfigMemory[] { new ConfigMemory("IRAM", "RAM", ConfigMemory.RAM, 0, 0x1000) });
		m = memoryMacros(tool, ramOnly, false);
		assertEquals("IRAM", m.getValue("CODE"));
		assertEquals("IRAM", m.getValue("DATA"));
		// An empty memory map fails with an exception instead of producing macros.
		Exception e = assertThrows(Exception.class, () -> memoryMacros(tool, new ConfigInfo(), false));
		assertEquals("Invalid memory configuration - no memory defined", e.getMessage());


		// The data option is given the region name RAM2, not its id. These settings stay on cfg
		// for the rest of the test.
		ManagedBuildManager.setOption(cfg, tool, tool.getOptionBySuperClassId("com.fenvavio.advproject.link.memory.data"),
				"RAM2");
		// The load-image value is a flag and a region name joined by ";". It gives
		// PLAIN_LOAD_IMAGE "true" and sets CODEX to that region's id.
		ManagedBuildManager.setOption(cfg, tool,
				tool.getOptionBySuperClassId("com.fenvavio.advproject.link.memory.load.image"), "true;RAM2");
		m = memoryMacros(tool, info, false);
		assertEquals("SRAM_AHB", m.getValue("DATA"));
		assertEquals("true", m.getValue("PLAIN_LOAD_IMAGE"));
		assertEquals("SRAM_AHB", m.getValue("CODEX"));

		ConfigMemory[] regions = info.getConfigMemory();
		// getRegion accepts a name or an id and returns the id. The match is case-sensitive, so
		// "ram2" gives null.
		assertEquals("SRAM_AHB", FMCreateLinkMemory.getRegion(regions, "RAM2"));
		assertEquals("SRAM_AHB", FMCreateLinkMemory.getRegion(regions, "SRAM_AHB"));
		assertNull(FMCreateLinkMemory.getRegion(regions, "ram2"));
	}

	/** Rule: FMCreateLinkLibraries picks the libraries of the include-list type; none gives no GROUP. */
	@Test
	void libraryMacrosAndScript(@TempDir Path tmp) throws Exception {
		// A bare project with no part, needed only as the process argument.
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("FMT_library");
		project.create(null);
		project.open(null);
		FMCreateLinkLibraries libraries = new FMCreateLinkLibraries();
		LinkerBuildMacros m = new LinkerBuildMacros(null);
		// chipName, version and date are there for the generated script's text; the script is
		// checked for the chip name.
		m.addBuildMacro("chipName", "LPC845");
		m.addBuildMacro("version", "v1");
		m.addBuildMacro("date", "today");
		// inclisttype picks the library list, here four libraries in a fixed order.
		m.addBuildMacro("inclisttype", "newlib.nohost_c");
		libraries.addLinkerBuildMacros(m);
		Map<?, ?> model = (Map<?, ?>) m.getFreemakerModel();
		assertEquals(List.of("libgcc.a", "libc.a", "libm.a", "libnosys.a"), model.get("libraries"));
		assertEquals("library", model.get("scriptType"));
		// Writes the script to a temporary file; the last argument is null here.
		libraries.process(tmp.resolve("lib.ld").toFile(), project, m, null);
		String text = Files.readString(tmp.resolve("lib.ld"));
		// Each library is quoted on its own line, indented two spaces, inside GROUP ( ... ).
		assertTrue(text.contains("GROUP (\n  \"libgcc.a\"\n  \"libc.a\"\n  \"libm.a\"\n  \"libnosys.a\"\n)"), text);

		m.addBuildMacro("inclisttype", "no.libs_c");
		// Running again on the same macros replaces the list. A type with no libraries gives an
		// empty list, and the script keeps its header but has no GROUP.
		libraries.addLinkerBuildMacros(m);
		assertEquals(List.of(), ((Map<?, ?>) m.getFreemakerModel()).get("libraries"));
		libraries.process(tmp.resolve("none.ld").toFile(), project, m, null);
		text = Files.readString(tmp.resolve("none.ld"));
		assertTrue(text.contains("Linker script for LPC845"), text);
		assertFalse(text.contains("GROUP"), text);

		LinkerBuildMacros unknown = new LinkerBuildMacros(null);
		unknown.addBuildMacro("inclisttype", "nosuch_c");
		libraries.addLinkerBuildMacros(unknown);
		// An unknown type adds no "libraries" key at all, unlike the empty list above.
		assertFalse(((Map<?, ?>) unknown.getFreemakerModel()).containsKey("libraries"));
	}

	/** Rule: FMConfigMemory gives hex origin and length, size in its largest exact unit, the user RAM choice. */
	@Test
	void configMemoryForTemplates() {
		ConfigInfo info = new ConfigInfo();
		ConfigMemory[] regions = { new ConfigMemory("FLASH", "Flash", ConfigMemory.FLASH, 0, 0x100000),
				new ConfigMemory("SRAM", "RAM", ConfigMemory.RAM, 0x2007c000L, 0x8000),
				new ConfigMemory("ODD", "RAM2", ConfigMemory.RAM, 0x20080000L, 1536) };
		info.setConfigMemory(regions);
		FMConfigMemory flash = new FMConfigMemory(regions[0]);
		FMConfigMemory sram = new FMConfigMemory(regions[1]);
		FMConfigMemory odd = new FMConfigMemory(regions[2]);
		// The size uses the largest unit that divides it exactly. 0x100000 is 1048576, or 1M;
		// 0x8000 is 32768, or 32K; 1536 is 1.5K, so it stays in bytes.
		assertEquals("1M bytes", flash.getSizek());
		assertEquals("32K bytes", sram.getSizek());
		assertEquals("1536 bytes", odd.getSizek());
		// Origin and length are lower-case hex with a 0x prefix.
		assertEquals("0x2007c000", sram.getLocation());
		assertEquals("0x8000", sram.getSize());
		// Flash is rx and RAM is rwx.
		assertEquals("rx", flash.getLinkerMemoryAttributes());
		assertEquals("rwx", sram.getLinkerMemoryAttributes());

		// With no user choice, the first RAM region is the default and the second is not.
		assertTrue(sram.isDefaultRAM());
		assertFalse(odd.isDefaultRAM());
		// A stored choice counts only once setIsUserDefaultRAM(true) marks it. After that, sram
		// keeps its stored false and odd takes true.
		sram.setUserDefaultRAM(false);
		assertTrue(sram.isDefaultRAM(), "the choice counts only once marked");
		sram.setIsUserDefaultRAM(true);
		odd.setIsUserDefaultRAM(true);
		odd.setUserDefaultRAM(true);
		assertFalse(sram.isDefaultRAM());
		assertTrue(odd.isDefaultRAM());
	}
}
