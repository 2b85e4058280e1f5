/*
 * Tests the command handler that turns an old-style .ld linker-script template into a FreeMarker
 * .ldt file. The handler object is made the way the plug-in declares it: the handler element for
 * the command is found in plugin.xml, and its class is loaded from the bundle. Its private
 * convertToFreemarker(String, IFile) is then called by reflection. The first test checks three
 * things: that a project holding link_template.ld cannot build its scripts, that the converted
 * linkscript.ldt differs only on INSERT lines, and that a build with the compare preference on
 * writes both the main script and an _old copy. The second test checks how each tag maps to an
 * include.
 */
package com.fenvavio.advproject.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvavio.advproject.Activator;
import com.fenvavio.advproject.TestRuntime;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferenceStore;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import start.Start;

class ConvertToFreemarkerTest {

	/**
	 * Symbolic name of the plug-in under test, used to reach its plugin.xml and its linker/ and
	 * linkscripts/ entries.
	 */
	private static final String BUNDLE = "com.fenvavio.advproject";

	@BeforeAll
	static void boot() throws Exception {
		TestRuntime.boot();
	}

	/** The handler that plugin.xml names for the command (this runtime has no workbench to make it). */
	private static Object handler() throws Exception {
		Bundle bundle = Platform.getBundle(BUNDLE);
		NodeList handlers;
		try (InputStream in = bundle.getEntry("plugin.xml").openStream()) {
			handlers = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("handler");
		}
		for (int i = 0; i < handlers.getLength(); i++) {
			Element e = (Element) handlers.item(i);
			// The first handler whose commandId matches is used. Its class is loaded through the
			// bundle so that it resolves against the plug-in's own classes, and it needs a public
			// no-argument constructor because getConstructor() sees only public ones.
			if ("com.fenvavio.advproject.commands.convertToFreemarker".equals(e.getAttribute("commandId"))) {
				return bundle.loadClass(e.getAttribute("class")).getConstructor().newInstance();
			}
		}
		throw new AssertionError("no handler for the command");
	}

	private static IFile convert(IFile ld) throws Exception {
		// The method is private, so getDeclaredMethod and setAccessible are needed. It returns the
		// written .ldt file, or null when nothing is converted.
		Method m = ConvertToFreemarker.class.getDeclaredMethod("convertToFreemarker", String.class, IFile.class);
		m.setAccessible(true);
		return (IFile) m.invoke(handler(), "Convert", ld);
	}

	private static IFile create(IFolder folder, String name, String text) throws Exception {
		IFile file = folder.getFile(name);
		file.create(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), true, null);
		return file;
	}

	private static List<String> lines(IFile file) throws Exception {
		// Reads the file from its disk location, so the result is what the handler wrote. Line
		// ends are dropped, which lets the tests compare line by line.
		return Files.readAllLines(file.getLocation().toFile().toPath());
	}

	/** Job 15: the command's handler converts link_template.ld to the linkscript.ldt the build then uses. */
	@Test
	void convertedTemplateMakesTheSameScript() throws Exception {
		IProject project = Start.createProject("CTF_job", "LPC845", false);
		IFolder dir = project.getFolder("linkscripts");
		dir.create(true, true, null);
		String template;
		try (InputStream in = Platform.getBundle(BUNDLE).getEntry("linker/generic_c.ld").openStream()) {
			// Every SECTIONS gets a marker comment in front of it. The marker's ${chipName} must
			// come out as LPC845 in the built script, which traces the build output back to this
			// template.
			template = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("SECTIONS",
					"/* project template for ${chipName} */\nSECTIONS");
		}
		IFile ld = create(dir, "link_template.ld", template);
		// While an old-style link_template.ld is present, building the scripts throws instead of
		// producing output.
		BuildException e = assertThrows(BuildException.class, () -> Start.buildScripts(project));
		assertTrue(e.getMessage().startsWith("CTF_job contains old-style linker script template"), e.getMessage());

		IFile ldt = convert(ld);
		assertEquals(dir.getFile("linkscript.ldt"), ldt);
		List<String> in = lines(ld);
		List<String> out = lines(ldt);
		// Conversion keeps the line count, so line i of the output corresponds to line i of the
		// input.
		assertEquals(in.size(), out.size());
		int includes = 0;
		for (int i = 0; i < in.size(); i++) {
			if (in.get(i).contains("/* INSERT ")) {
				includes++;
				assertTrue(out.get(i).matches("<#include \"[a-z_]+\\.ldt\">"), out.get(i));
			} else {
				assertEquals(in.get(i), out.get(i));
			}
		}
		// The count belongs to generic_c.ld as shipped; editing that template changes this number.
		assertEquals(11, includes);

		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		// With this preference on, the build also writes the old-style result beside the main
		// script as <name>_old.ld. The finally block restores the default so that other tests
		// build normally.
		store.setValue("compareFreemarkerScripts", true);
		try {
			Path dirOut = Start.buildScripts(project);
			String script = ManagedBuildManager.getBuildInfo(project).getDefaultConfiguration().getTargetTool()
					.getOptionBySuperClassId("com.fenvavio.advproject.link.script").getStringValue();
			String main = Files.readString(dirOut.resolve(script));
			assertTrue(main.contains("/* project template for LPC845 */"), main);
			assertTrue(main.contains("__section_table_start = .;"), main);
			assertTrue(Files.exists(dirOut.resolve(script.replace(".ld", "_old.ld"))));
		} finally {
			store.setToDefault("compareFreemarkerScripts");
		}

		// The new content has no INSERT line. Converting it returns null, and the earlier .ldt
		// stays line for line as it was.
		ld.setContents(new ByteArrayInputStream("changed\n".getBytes(StandardCharsets.UTF_8)), true, false, null);
		assertNull(convert(ld));
		assertEquals(out, lines(ldt));
	}

	/** Rule: .ld to .ldt: name, an include per INSERT tag, a guess for unknown tags, other lines kept. */
	@Test
	void insertMarkersBecomeIncludes() throws Exception {
		IProject project = Start.createProject("CTF_rules", "LPC845", false);
		IFolder dir = project.getFolder("mem");
		dir.create(true, true, null);
		// Each row pairs a tag as written in the .ld with the include name it must become. The
		// names are mostly the tag in lower case, but SECTION_TABLE becomes global_section_table.
		// The loop checks that every target exists under linkscripts/ in the bundle.
		String[][] table = { { "HEADER", "header" }, { "includes", "includes" }, { "TEXT_SECTION", "text_section" },
				{ "SECTION_TABLE", "global_section_table" }, { "CRP", "crp" }, { "RODATA", "rodata" },
				{ "Cpp_Info", "cpp_info" }, { "EXDATA", "exdata" }, { "DATA_SECTION", "data_section" },
				{ "MTB_DEFAULT_SECTION", "mtb_default_section" }, { "MAIN_DATA_SECTION", "main_data_section" },
				{ "BSS_SECTION", "bss_section" }, { "NOINIT_SECTION", "noinit_section" } };
		StringBuilder text = new StringBuilder();
		List<String> expected = new ArrayList<>();
		Bundle bundle = Platform.getBundle(BUNDLE);
		for (String[] row : table) {
			text.append("\t/*insert  ").append(row[0]).append(" */\n");
			expected.add("<#include \"" + row[1] + ".ldt\">");
			assertNotNull(bundle.getEntry("linkscripts/" + row[1] + ".ldt"), row[1]);
		}
		// STACK is not a known tag, so it gets a guessed stack.ldt plus a FreeMarker comment. A
		// tag followed by other text is kept as written. An existing ${CODE} passes through
		// unchanged.
		text.append("/* INSERT STACK */\n/* INSERT CRP */ x\nkeep ${CODE}");
		expected.addAll(List.of("<#include \"stack.ldt\"> <#-- STACK not found - guessing -->", "/* INSERT CRP */ x",
				"keep ${CODE}"));

		IFile ldt = convert(create(dir, "data_section_RAM2.ld", text.toString()));
		// The output takes the input's name with .ldt in the same folder, unlike link_template.ld,
		// which becomes linkscript.ldt.
		assertEquals(dir.getFile("data_section_RAM2.ldt"), ldt);
		assertEquals(expected, lines(ldt));
	}
}
