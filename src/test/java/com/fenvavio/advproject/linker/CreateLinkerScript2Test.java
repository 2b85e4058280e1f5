/*
 * Generates linker scripts for managed projects of real parts through Start.buildScripts and
 * checks their text, then, where GNU Arm binutils exist in /usr/bin, assembles a small Cortex-M
 * object, links it with the scripts and reads symbol addresses with nm to prove where sections
 * land. Other tests switch the plug-in preferences compareFreemarkerScripts and generateNewScripts
 * to cover the comparison of both generators and the old style, resetting them in finally blocks.
 * The last two tests check the insert-marker pattern and the script-name rules with no build.
 */
package com.fenvavio.advproject.linker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvavio.advproject.Activator;
import com.fenvavio.advproject.TestRuntime;
import com.fenvavio.config.database.ConfigMemory;
import com.fenvavio.config.database.TargetConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.preference.IPreferenceStore;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import start.Start;

class CreateLinkerScript2Test {

	/**
	 * Option whose value id with ".none" appended links no libraries.
	 */
	private static final String LIBRARY = "com.fenvavio.advproject.link.gcc.hdrlib";
	private static final String MULTICORE = "com.fenvavio.advproject.link.multicore.";
	/**
	 * Fixed tool paths; assemble skips a test through an assumption when either is not executable.
	 */
	private static final String AS = "/usr/bin/arm-none-eabi-as";
	private static final String LD = "/usr/bin/arm-none-eabi-ld";
	/**
	 * Text the generated main script contains where the licence does not allow several BSS
	 * regions.
	 */
	private static final String LICENCE_MSG = "/* Multiple bss regions not supported with this license */";

	@BeforeAll
	static void boot() throws Exception {
		TestRuntime.boot();
	}

	private static IConfiguration config(IProject project) {
		return ManagedBuildManager.getBuildInfo(project).getDefaultConfiguration();
	}

	/** The main script's name, as the build reads it from the script option. */
	private static String script(IProject project) throws Exception {
		return config(project).getTargetTool().getOptionBySuperClassId("com.fenvavio.advproject.link.script")
				.getStringValue();
	}

	/**
	 * File-system path of the folder named after the configuration inside the project, where the
	 * scripts are written.
	 */
	private static Path outDir(IProject project) {
		return project.getFolder(config(project).getName()).getLocation().toFile().toPath();
	}

	private static Path include(IProject project, String suffix) throws Exception {
		// Replaces only a final ".ld", so "x.ld" with suffix "memory" becomes "x_memory.ld".
		return outDir(project).resolve(script(project).replaceFirst("\\.ld$", "_" + suffix + ".ld"));
	}

	private static String run(Path dir, String... command) throws Exception {
		// Output is merged with errors and read to the end before waitFor, so a full pipe cannot
		// stall the process; a non-zero exit fails the test with the command and its output.
		Process p = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, p.waitFor(), String.join(" ", command) + "\n" + out);
		return out;
	}

	/** A managed project for the part, linked with no libraries. */
	private static IProject project(String name, String part) throws Exception {
		IProject project = Start.createProject(name, part, false);
		ITool tool = config(project).getTargetTool();
		// Setting the library option to none is what lets the _library script contain no GROUP.
		ManagedBuildManager.setOption(config(project), tool, tool.getOptionBySuperClassId(LIBRARY), LIBRARY + ".none");
		return project;
	}

	/** Assembles a.o in the folder: vectors, code, data in the first and second RAM, bss. */
	private static void assemble(Path tmp) throws Exception {
		// Skips rather than fails the test when binutils are absent.
		Assumptions.assumeTrue(new File(AS).canExecute() && new File(LD).canExecute(), "arm-none-eabi binutils");
		// The object refers to _vStackTop without defining it, so the link only succeeds if the
		// script provides it; "far" lives in .data.$RAM2 and "buf" takes 16 bytes of BSS.
		Files.writeString(tmp.resolve("a.s"), String.join("\n",
				"\t.syntax unified", "\t.cpu cortex-m3", "\t.thumb",
				"\t.section .isr_vector,\"a\"", "\t.word _vStackTop", "\t.word ResetISR",
				"\t.section .crp,\"a\"", "\t.word 0xFFFFFFFF",
				"\t.text", "\t.global ResetISR", "\t.thumb_func", "ResetISR:", "\tldr r0, =counter",
				"\tldr r1, =buf", "\tb ResetISR",
				"\t.data", "counter: .word 1", "\t.section .data.$RAM2,\"aw\"", "far: .word 2",
				"\t.bss", "buf: .space 16", ""));
		run(tmp, AS, "a.s", "-o", "a.o");
	}

	/** Job 2: a shipped part's main, _memory and _library scripts (no libraries) link a Cortex-M object. */
	@Test
	void scriptsForAPartLinkACortexMObject(@TempDir Path tmp) throws Exception {
		IProject project = project("CLS2_job", "LPC1768");
		Path out = Start.buildScripts(project);

		String main = Files.readString(out.resolve(script(project)));
		Path memory = include(project, "memory");
		Path library = include(project, "library");
		// The main script includes the other two by file name only, which is why each link passes
		// -L with the output folder.
		assertTrue(main.contains("INCLUDE \"" + library.getFileName() + "\""), main);
		assertTrue(main.contains("INCLUDE \"" + memory.getFileName() + "\""), main);
		assertTrue(main.contains("ENTRY(ResetISR)"), main);
		assertFalse(Files.readString(library).contains("GROUP"), "no libraries to group");

		String mem = Files.readString(memory);
		// The MEMORY block runs up to the first closing brace after it; each of the part's three
		// regions must appear with its origin and length in hex, "rx" for flash and "rwx"
		// otherwise.
		String block = mem.substring(mem.indexOf("MEMORY"), mem.indexOf('}', mem.indexOf("MEMORY")));
		ConfigMemory[] regions = TargetConfig.findTargetConfig(project.getName()).getInfolistDB().getConfigInfo()
				.getConfigMemory();
		assertEquals(3, regions.length);
		for (ConfigMemory m : regions) {
			assertTrue(block.contains(String.format("%s (%s) : ORIGIN = 0x%x, LENGTH = 0x%x", m.getName(),
					m.isFlash() ? "rx" : "rwx", m.getLocation(), m.getSize())), block);
		}

		assemble(tmp);
		run(tmp, LD, "-L", out.toString(), "-T", out.resolve(script(project)).toString(), "-o", "a.elf", "a.o");
		String symbols = run(tmp, "/usr/bin/arm-none-eabi-nm", "a.elf");
		// The patterns bound the addresses: ResetISR within 00000000 to 0007ffff, counter within
		// 10000000 to 100007ff, far within 2007c000 to 2007cfff.
		assertTrue(symbols.matches("(?s).*\\b000[0-7][0-9a-f]{4} T ResetISR\\b.*"), symbols);
		assertTrue(symbols.matches("(?s).*\\b10000[0-7][0-9a-f]{2} d counter\\b.*"), symbols);
		assertTrue(symbols.matches("(?s).*\\b2007c[0-9a-f]{3} d far\\b.*"), symbols);
	}

	/** Job 2, multicore: a two-core master that links its slave into SRAMX (RAM2) gets the slave image's sections, and links it. */
	@Test
	void masterScriptLinksItsSlaveImage(@TempDir Path tmp) throws Exception {
		IProject project = project("CLS2_master", "LPC55S69");
		IConfiguration cfg = config(project);
		ITool tool = cfg.getTargetTool();
		// Master entry format is name, checked, region, object: core1 is linked into SRAMX with no
		// object given.
		ManagedBuildManager.setOption(cfg, tool, tool.getOptionBySuperClassId(MULTICORE + "slave"), "Master");
		ManagedBuildManager.setOption(cfg, tool, tool.getOptionBySuperClassId(MULTICORE + "master"), "core1,true,SRAMX,");
		Path out = Start.buildScripts(project);
		String main = Files.readString(out.resolve(script(project)));
		assertTrue(main.contains(".data_RAM2_core_core1_text : ALIGN(4)"), main);

		assemble(tmp);
		// The slave image is one 4-byte word in section .core_core1, with its vector symbol set to
		// 0x04000000.
		Files.writeString(tmp.resolve("core1.s"), String.join("\n", "\t.cpu cortex-m33", "\t.global __vectors_start___core_core1",
				"\t.set __vectors_start___core_core1, 0x04000000", "\t.section .core_core1,\"ax\"", "\t.word 0x20000000", ""));
		run(tmp, AS, "core1.s", "-o", "core1.o");
		run(tmp, LD, "-L", out.toString(), "-T", out.resolve(script(project)).toString(), "-o", "a.elf", "a.o", "core1.o");
		String symbols = run(tmp, "/usr/bin/arm-none-eabi-nm", "a.elf");
		// The slave image starts at 04000000 and takes four bytes, so "far" follows it at
		// 04000004.
		assertTrue(symbols.contains("04000000 T __core_core1_START__") && symbols.contains("04000004 d far"), symbols);
	}

	/** Job 2: both styles compared: equal, for two RAM regions too, as the expired licence limits both BSS alike. */
	@Test
	void bothStylesCompared(@TempDir Path tmp) throws Exception {
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		// With comparison on, each build also writes an "_old" script beside the main one;
		// DocComparison must find no difference.
		store.setValue("compareFreemarkerScripts", true);
		try {
			for (String part : new String[] { "LPC845", "LPC1768", "LPC55S69" }) {
				IProject project = project("CLS2_cmp" + part, part);
				Start.buildScripts(project);
				File main = outDir(project).resolve(script(project)).toFile();
				File old = include(project, "old").toFile();
				assertTrue(old.isFile());
				assertEquals(0, new DocComparison().compare(main, old, true).length, part);
				String text = Files.readString(main.toPath());
				// The licence message appears for LPC1768 and LPC55S69 but not LPC845, and no part
				// gets separate ".bss_" sections.
				assertEquals(!"LPC845".equals(part), text.contains(LICENCE_MSG), part);
				assertFalse(text.contains(".bss_"), text);
				// Reassembles a.o on each pass and links it with the old script as well.
				assemble(tmp);
				run(tmp, LD, "-L", outDir(project).toString(), "-T", old.toString(), "-o", part + ".elf", "a.o");
			}
		} finally {
			store.setToDefault("compareFreemarkerScripts");
		}

		// With new scripts off, the main script uses the old ".data_RAM2" section name and no
		// "_freemarker" include is written.
		store.setValue("generateNewScripts", false);
		try {
			IProject oldStyle = Start.createProject("CLS2_old1768", "LPC1768", false);
			Path out = Start.buildScripts(oldStyle);
			String main = Files.readString(out.resolve(script(oldStyle)));
			assertTrue(main.contains(".data_RAM2 : ALIGN(4)"), main);
			assertTrue(Files.isRegularFile(include(oldStyle, "memory")));
			assertFalse(Files.exists(include(oldStyle, "freemarker")));
		} finally {
			store.setToDefault("generateNewScripts");
		}
	}

	/** Job 2: SDK heap and stack whose stack names no region of the part still gets its script. */
	@Test
	void sdkStackInAnUnknownRegionStillGetsAScript() throws Exception {
		IProject project = project("CLS2_sdkstack", "LPC1768");
		ITool tool = config(project).getTargetTool();
		String hs = "com.fenvavio.advproject.link.memory.heapAndStack";
		ManagedBuildManager.setOption(config(project), tool, tool.getOptionBySuperClassId(hs + ".style"),
				"com.fenvavio.advproject.heapAndStack.mcuXpressoStyle");
		// Two heap-and-stack entries joined by '&'; the second names "NoSuchRAM", a region the
		// part lacks, yet a script with its entry point is still written.
		ManagedBuildManager.setOption(config(project), tool, tool.getOptionBySuperClassId(hs),
				"Region=Default;Location=Post Data;Size=Default&Region=NoSuchRAM;Location=End;Size=Default");
		assertTrue(Files.readString(Start.buildScripts(project).resolve(script(project))).contains("ENTRY(ResetISR)"));
	}

	/** Job 2, old style: a part's own template in the contributing bundle wins over the generic one. */
	@Test
	void oldStyleTakesThePartTemplateFromTheBundle() throws Exception {
		Path bundle = Path.of(Activator.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		// The name "LPC17680.ld" is used as it stands; the copy starts with a marker line so the
		// test can tell it from the generic template.
		Path generic = bundle.resolve("linker/generic_c.ld"), part = bundle.resolve("linker/LPC17680.ld");
		Files.writeString(part, "/* LPC1768 own */\n" + Files.readString(generic));
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		store.setValue("generateNewScripts", false);
		try {
			IProject project = Start.createProject("CLS2_partld", "LPC1768", false);
			String main = Files.readString(Start.buildScripts(project).resolve(script(project)));
			assertTrue(main.startsWith("/* LPC1768 own */"), main);
		} finally {
			store.setToDefault("generateNewScripts");
			// Deleting the copy in finally keeps later builds on the generic template.
			Files.delete(part);
		}
	}

	/** Job 2's harmless mistake: a project with no part ends in "Missing MCU setting" and no script. */
	@Test
	void projectWithNoPartGetsNoScript() throws Exception {
		IProject project = Start.createProject("CLS2_nopart", "NoSuchPart", false);
		assertNull(TargetConfig.findTargetConfig(project.getName()));
		PrintStream err = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// Standard error is captured to check the message and restored in finally even when the
		// build throws.
		System.setErr(new PrintStream(captured, true, StandardCharsets.UTF_8));
		try {
			assertNull(Start.buildScripts(project));
		} finally {
			System.setErr(err);
		}
		assertTrue(captured.toString(StandardCharsets.UTF_8).contains("Missing MCU setting for CLS2_nopart"),
				captured.toString(StandardCharsets.UTF_8));
		// No configuration folder is created for a project without a part.
		assertFalse(project.getFolder(config(project).getName()).exists());
	}

	/** Rule: insertPattern takes a whole marker line (any case, any inner spacing) and its tag. */
	@Test
	void insertPatternMatchesWholeMarkerLines() {
		// Leading spaces are accepted, case is ignored and inner spaces may be absent, but a
		// trailing space, text before the marker, a missing tag or a tag of two words make it
		// fail.
		Matcher m = CreateLinkerScript2.insertPattern.matcher("    /* INSERT TEXT_SECTION */");
		assertTrue(m.matches());
		assertEquals("TEXT_SECTION", m.group(1));
		m = CreateLinkerScript2.insertPattern.matcher("/*insert crp*/");
		assertTrue(m.matches());
		assertEquals("crp", m.group(1));
		assertFalse(CreateLinkerScript2.insertPattern.matcher("/* INSERT CRP */ ").matches());
		assertFalse(CreateLinkerScript2.insertPattern.matcher("x /* INSERT CRP */").matches());
		assertFalse(CreateLinkerScript2.insertPattern.matcher("/* INSERT */").matches());
		assertFalse(CreateLinkerScript2.insertPattern.matcher("/* INSERT TWO WORDS */").matches());
	}

	/** Rule: LinkerScriptName and buildScriptName form the script name from project and configuration. */
	@Test
	void scriptNames() {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("proj");
		// With a directory and true the name is quoted: "\"dir/proj_Debug.ld\""; the two-argument
		// form keeps a macro in place of the configuration.
		assertEquals("\"dir/proj_Debug.ld\"", CreateLinkerScript2.buildScriptName("dir/", project, "Debug", true));
		assertEquals("proj_${internal_configuration}.ld",
				CreateLinkerScript2.buildScriptName(project, "${internal_configuration}"));
		// A null or blank name is derived from the second argument and flagged as modified: "proj"
		// gives "proj.ld" and "a.b" gives "a.ld"; a given name, with or without an upper-case
		// ".LD", is kept unmodified.
		LinkerScriptName n = new LinkerScriptName(null, "proj");
		assertEquals("proj.ld", n.getName());
		assertTrue(n.isModified());
		n = new LinkerScriptName(" ", "a.b");
		assertEquals("a.ld", n.getName());
		assertTrue(n.isModified());
		n = new LinkerScriptName("X.LD", "p");
		assertEquals("X.LD", n.getName());
		assertFalse(n.isModified());
		n = new LinkerScriptName("custom", "p");
		assertEquals("custom", n.getName());
		assertFalse(n.isModified());
	}
}
