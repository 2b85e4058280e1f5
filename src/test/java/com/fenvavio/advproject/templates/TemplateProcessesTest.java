/*
 * Runs the template processes this plug-in contributes to the CDT template engine directly,
 * against throwaway workspace projects. run finds a process by name in the templateProcessTypes
 * extensions and creates its runner. It passes arguments that args builds from strings, string
 * arrays and nested rows. Each process gets NESTED, whose value store holds projectName, and copy
 * entries reach the source tree through the t5.copy.src property set in BeforeAll. Wizard data in
 * CommonProjectUtils is static, so the AfterAll hook clears it.
 */
package com.fenvavio.advproject.templates;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvavio.advproject.TestRuntime;
import com.fenvavio.advproject.common.CommonProjectUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.eclipse.cdt.core.templateengine.TemplateCore;
import org.eclipse.cdt.core.templateengine.TemplateInfo;
import org.eclipse.cdt.core.templateengine.process.ProcessArgument;
import org.eclipse.cdt.core.templateengine.process.ProcessFailureException;
import org.eclipse.cdt.core.templateengine.process.ProcessRunner;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import start.Start;

class TemplateProcessesTest {

	private static final String PLUGIN = "com.fenvavio.advproject";
	/**
	 * Used both to append symbols and, in symbols, to read them back from the C compiler.
	 */
	private static final String SYMBOLS = "com.fenvavio.advproject.gcc.option.preprocessor.def.symbols";
	/** A template that is no file of the bundle, as one contributed by another plug-in. */
	private static final TemplateCore NESTED = new TemplateCore(new TemplateInfo(PLUGIN, "templates/t5/template.xml"));
	private static Path source;

	@BeforeAll
	static void boot() throws Exception {
		TestRuntime.boot();
		source = Files.createTempDirectory("t5src");
		// $(other) has no value in the store, so the copy tests expect it to stay as written.
		Files.writeString(source.resolve("main.c"), "/* $(projectName) $(other) */");
		Files.writeString(source.resolve("notes.txt"), "n");
		Files.createDirectories(source.resolve("inc"));
		Files.writeString(source.resolve("inc/board.h"), "$(projectName)");
		// Copy entries name their source as ${t5.copy.src}, and the tests expect it to resolve
		// from this property.
		System.setProperty("t5.copy.src", source.toString());
		NESTED.getValueStore().put("projectName", "T5tpl");
	}

	@AfterAll
	static void forgetWizardData() {
		// Also runs when copySourceFromTheWizard fails before its own clearing line.
		CommonProjectUtils.setData(null);
	}

	/** Runs the process contributed under this name, created as the template engine creates it. */
	private static void run(String name, TemplateCore tc, Object... values) throws Exception {
		ProcessRunner runner = null;
		for (IConfigurationElement e : Platform.getExtensionRegistry()
				.getConfigurationElementsFor("org.eclipse.cdt.core.templateProcessTypes")) {
			// If several extensions share the name, the last one wins; a name with none fails the
			// assertion below.
			if (name.equals(e.getAttribute("name"))) {
				runner = (ProcessRunner) e.createExecutableExtension("processRunner");
			}
		}
		assertTrue(runner != null, name);
		// The process id is PLUGIN, a dot and the name, e.g.
		// com.fenvavio.advproject.DirectoryCopy.
		runner.process(tc, args(values), PLUGIN + '.' + name, new NullProgressMonitor());
	}

	private static ProcessArgument[] args(Object... values) {
		ProcessArgument[] args = new ProcessArgument[values.length];
		for (int i = 0; i < values.length; i++) {
			// A two-dimensional array becomes a complex-array argument, with each row converted
			// recursively. A String[] becomes a string list, and anything else is cast to String,
			// so null gives a null string.
			if (values[i] instanceof Object[][] rows) {
				ProcessArgument[][] complex = new ProcessArgument[rows.length][];
				for (int r = 0; r < rows.length; r++) {
					complex[r] = args(rows[r]);
				}
				args[i] = new ProcessArgument(complex);
			} else if (values[i] instanceof String[] array) {
				args[i] = new ProcessArgument(array);
			} else {
				args[i] = new ProcessArgument((String) values[i]);
			}
		}
		return args;
	}

	private static IProject plain(String name) throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		// Reuses an existing project, so the same name can be opened again in a later test.
		if (!project.exists()) {
			project.create(null);
		}
		project.open(null);
		return project;
	}

	private static String text(IProject project, String path) throws Exception {
		return new String(project.getFile(path).getContents().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** The defined symbols of the C compiler of the project's default configuration. */
	private static List<String> symbols(IProject project) throws Exception {
		for (ITool tool : ManagedBuildManager.getBuildInfo(project).getDefaultConfiguration().getFilteredTools()) {
			IOption option = tool.getOptionById(SYMBOLS);
			if (option != null) {
				return List.of(option.getStringListValue());
			}
		}
		throw new AssertionError(SYMBOLS);
	}

	/** Job 14: each contributed process, run as a project template runs it, changes the new project. */
	@Test
	void processesShapeTheNewProject() throws Exception {
		IProject project = Start.createProject("T5tpl", "LPC1768", false);
		IProject dependency = plain("T5tplDep");

		// Arguments are project name, enabled flag, dependency name and message, here null.
		run("AddProjectDependency", NESTED, "T5tpl", "true", "T5tplDep", null);
		assertArrayEquals(new IProject[] { dependency }, project.getDescription().getReferencedProjects());

		// Before the semicolon is the source selector, where false means none; after it is a regex
		// that keeps main.c and inc but not notes.txt. The row names the source, the target folder
		// and a replace flag.
		run("DirectoryCopy", NESTED, "T5tpl", "true", "false;.*\\.c|inc",
				new Object[][] { { "${t5.copy.src}", "t5copied", "true" } });
		// Runs before the asserts, so the stray folders go even if one of them fails.
		deleteStray("t5copied");
		// projectName is filled in, while $(other), which has no value, stays as written.
		assertEquals("/* T5tpl $(other) */", text(project, "t5copied/main.c"));
		assertEquals("T5tpl", text(project, "t5copied/inc/board.h"));
		assertFalse(project.getFile("t5copied/notes.txt").exists());

		List<String> before = symbols(project);
		run("MaybeAppendToMBSStringListOptionValues", NESTED, "T5tpl", "true",
				new Object[][] { { SYMBOLS, new String[] { "T5_SYMBOL=1" }, "", "" } });
		// Appending keeps every earlier symbol and adds the new one.
		assertTrue(symbols(project).containsAll(before));
		assertTrue(symbols(project).contains("T5_SYMBOL=1"));

		run("MaybeCreateSourceFolder", NESTED, "T5tpl", "true", "source/drivers");
		assertTrue(project.getFolder("source/drivers").exists());

		// No arguments; the test only requires that it does not throw.
		run("SetVendorPackage", NESTED);
	}

	/** Rule: a process that cannot do its work fails with ProcessFailureException. */
	@Test
	void failuresAreProcessFailures() throws Exception {
		IProject project = plain("T5tplFail");
		// Saved so the last assertion can show that failing processes leave automatic building as
		// it was.
		boolean autoBuild = ResourcesPlugin.getWorkspace().isAutoBuilding();
		// a template that leaves out arguments
		assertThrows(ProcessFailureException.class, () -> run("AddProjectDependency", NESTED, "T5tplFail", "true"));
		// no managed project of that name or configuration id
		assertThrows(ProcessFailureException.class,
				() -> run("MaybeCreateSourceFolder", NESTED, "T5noSuchProject", "true", "src"));
		assertThrows(ProcessFailureException.class, () -> run("MaybeAppendToMBSStringListOptionValues", NESTED,
				"T5noSuchProject", "true", new Object[][] { { SYMBOLS, new String[] { "X" }, "", "" } }));
		// a source directory found nowhere
		assertThrows(ProcessFailureException.class, () -> run("DirectoryCopy", NESTED, "T5tplFail", "true", "false",
				new Object[][] { { "no/such/dir", "src", "false" } }));
		// a file already there that the entry may not replace
		Object[][] once = { { "${t5.copy.src}", "out", "false" } };
		// The first copy, with replace false, creates out/notes.txt; the identical second run
		// finds that file and must fail instead of overwriting it.
		run("DirectoryCopy", NESTED, "T5tplFail", "true", "false;notes.txt", once);
		assertEquals("n", text(project, "out/notes.txt"));
		assertThrows(ProcessFailureException.class, () -> run("DirectoryCopy", NESTED, "T5tplFail", "true", "false;notes.txt", once));
		// the workspace's automatic build is as it was after the failure
		assertEquals(autoBuild, ResourcesPlugin.getWorkspace().isAutoBuilding());
	}

	/** Rule: the chip or vendor folder named by the wizard replaces each entry's source; a chip folder found nowhere falls back to it. */
	@Test
	void copySourceFromTheWizard() throws Exception {
		IProject project = plain("T5tplSrc");
		Path chip = Files.createTempDirectory("t5chip");
		Files.writeString(chip.resolve("chip.c"), "c");
		System.setProperty("t5.chip.src", chip.toString());
		Object[][] entry = { { "${t5.copy.src}", "chip", "false" } };
		Properties wizard = new Properties();
		wizard.setProperty(CommonProjectUtils.sPROP_CHIPNAME, "${t5.chip.src}");
		wizard.setProperty(CommonProjectUtils.sPROP_VENDOR, "${t5.chip.src}");
		CommonProjectUtils.setData(wizard);
		// Selector "chip" swaps in the wizard's chip folder, resolved via t5.chip.src, so chip.c
		// is copied and main.c is not.
		run("DirectoryCopy", NESTED, "T5tplSrc", "true", "chip;.*\\.c", entry);
		assertTrue(project.getFile("chip/chip.c").exists());
		assertFalse(project.getFile("chip/main.c").exists());
		// With "vendor", the wizard's vendor folder is used; since notes.txt is absent, the
		// entry's own source was not.
		run("DirectoryCopy", NESTED, "T5tplSrc", "true", "vendor", new Object[][] { { "${t5.copy.src}", "vendor", "false" } });
		assertTrue(project.getFile("vendor/chip.c").exists());
		assertFalse(project.getFile("vendor/notes.txt").exists());
		wizard.setProperty(CommonProjectUtils.sPROP_CHIPNAME, "nochip");
		// "nochip" names no folder, so the copy falls back to the entry's source; upper-case CHIP
		// still selects. main.c is expected under fallback even though the target reads
		// fallback/x.
		run("DirectoryCopy", NESTED, "T5tplSrc", "true", "CHIP;main\\.c", new Object[][] { { "${t5.copy.src}", "fallback/x", "true" } });
		assertTrue(project.getFile("fallback/main.c").exists());
		CommonProjectUtils.setData(null);
	}

	/** Rule, harmless mistakes: a process switched off does nothing, a missing dependency only informs, a repeated one is kept once. */
	@Test
	void harmlessMistakes() throws Exception {
		IProject project = plain("T5tplOff");
		IProject dependency = plain("T5tplOffDep");
		// Enabled flag "no" switches the process off, so the missing directory raises nothing.
		run("DirectoryCopy", NESTED, "T5tplOff", "no", "false", new Object[][] { { "no/such/dir", "off", "false" } });
		// With flag "false", a missing project is not an error either.
		run("MaybeCreateSourceFolder", NESTED, "T5noSuchProject", "false", "src");
		// "TRUE" counts as enabled, but a missing dependency adds no reference and throws nothing.
		run("AddProjectDependency", NESTED, "T5tplOff", "TRUE", "T5tplMissing", " ");
		assertEquals(0, project.getDescription().getReferencedProjects().length);
		assertFalse(project.getFolder("off").exists());
		run("AddProjectDependency", NESTED, "T5tplOff", "true", "T5tplOffDep", "Import it.");
		// Adding the same dependency twice leaves a single reference.
		run("AddProjectDependency", NESTED, "T5tplOff", "true", "T5tplOffDep", "Import it.");
		assertArrayEquals(new IProject[] { dependency }, project.getDescription().getReferencedProjects());
	}

	/** The copy also makes each copied folder, empty, in the JVM's working directory; those empty folders go. */
	private static void deleteStray(String top) throws Exception {
		Path stray = Path.of(top);
		if (Files.isDirectory(stray)) {
			try (var walk = Files.walk(stray)) {
				// Reverse order deletes children before parents; File.delete leaves any folder
				// that is not empty.
				walk.sorted(java.util.Comparator.reverseOrder()).filter(Files::isDirectory).forEach(p -> p.toFile().delete());
			}
		}
	}
}
