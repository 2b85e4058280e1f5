/*
 * Checks that scanner discovery and the built-in specs detector follow the C library chosen in a
 * project's build options. The BeforeAll hook writes an executable shell script that prints a
 * compiler-style include search list, a T5_SPECS define carrying any -specs= argument it receives,
 * and __GNUC__ 12. discover creates the plug-in's collector and provider from the
 * discovery-profile extension, runs the provider with that script, and reads back what the
 * discovery manager kept. setLibrary changes a library or header option before each check, and
 * detector fetches the specs detector from the first configuration to inspect its command line.
 */
package com.fenvavio.advproject.specs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvavio.advproject.TestRuntime;
import com.fenvavio.advproject.custom.OptionHandlerUtils;
import com.fenvavio.utils.general.Utils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.cdt.core.language.settings.providers.ILanguageSettingsProvidersKeeper;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.make.core.MakeCorePlugin;
import org.eclipse.cdt.make.core.scannerconfig.IDiscoveredPathManager.IDiscoveredPathInfo;
import org.eclipse.cdt.make.core.scannerconfig.InfoContext;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.internal.core.BuildDefinitions;
import org.eclipse.cdt.managedbuilder.internal.core.ManagedProject;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import start.Start;

class SpecsDiscoveryTest {

	private static final String GCC = "org.eclipse.cdt.core.gcc";
	private static final String GPP = "org.eclipse.cdt.core.g++";
	/**
	 * Prefix of library option values; the suffix names the library and host mode, e.g. LIB +
	 * "codered.semihost".
	 */
	private static final String LIB = "com.fenvavio.advproject.link.gcc.hdrlib.";
	/** The tool chain's headers, under the install home, and headers elsewhere. */
	private static String arm, other;
	/** Stands in for the cross compiler: prints include paths, and the specs file it gets as a symbol. */
	private static String compiler;

	@BeforeAll
	static void boot() throws Exception {
		TestRuntime.boot();
		// Created under the install home, so discovery can tell the tool chain's own header
		// directory apart from one elsewhere.
		arm = Files.createDirectories(Utils.getInstallHome().toFile().toPath().resolve("tools/arm-none-eabi/include")).toString();
		other = Files.createTempDirectory("t5inc").toString();
		Path script = Files.createTempFile("t5gcc", ".sh");
		// The script prints paths between "search starts here" and "End of search list."; the
		// third path does not exist, and no test expects it. The loop strips the prefix, so
		// -specs=redlib.specs prints "#define T5_SPECS redlib.specs".
		Files.writeString(script, String.join("\n", "#!/bin/sh",
				"echo '#include <...> search starts here:'", "echo ' " + arm + "'", "echo ' " + other + "'",
				"echo ' /t5/no/such/include'", "echo 'End of search list.'",
				"for a in \"$@\"; do case \"$a\" in -specs=*) echo \"#define T5_SPECS ${a#-specs=}\";; esac; done",
				"echo '#define __GNUC__ 12'", ""));
		// The provider runs the script as a command, so it needs the execute bit.
		script.toFile().setExecutable(true);
		compiler = script.toString();
	}

	/** Scanner discovery of the project through this plug-in's discovery profile: its visible include paths and symbols. */
	private static IDiscoveredPathInfo discover(IProject project) throws Exception {
		CRTPerProjectSICollector collector = null;
		CRTSpecsRunSIProvider provider = null;
		// Every element that is not the collector is taken as a provider with a run child; if
		// several match, the last one wins.
		for (IConfigurationElement profile : Platform.getExtensionRegistry()
				.getConfigurationElementsFor("org.eclipse.cdt.make.core.ScannerConfigurationDiscoveryProfile")) {
			if ("scannerInfoCollector".equals(profile.getName())) {
				collector = (CRTPerProjectSICollector) profile.createExecutableExtension("class");
			} else {
				provider = (CRTSpecsRunSIProvider) profile.getChildren("run")[0].createExecutableExtension("class");
			}
		}
		collector.setProject(project);
		// A false result fails the test here, before the collector is read.
		assertTrue(provider.invokeProvider(new NullProgressMonitor(), project, compiler, collector));
		// getDiscoveredInfo below reads the discovery manager, so the collector's results are
		// handed over first.
		collector.updateScannerConfiguration(new NullProgressMonitor());
		return MakeCorePlugin.getDefault().getDiscoveryManager().getDiscoveredInfo(project, new InfoContext(project, null));
	}

	private static List<String> includes(IDiscoveredPathInfo info) {
		return Arrays.stream(info.getIncludePaths()).map(IPath::toOSString).collect(Collectors.toList());
	}

	/** Sets the option with this value-handler argument, in the first tool of the default configuration that has it. */
	private static void setLibrary(IProject project, String extraArgument, String value) {
		IConfiguration cfg = ManagedBuildManager.getBuildInfo(project).getDefaultConfiguration();
		for (ITool tool : cfg.getFilteredTools()) {
			for (IOption option : tool.getOptions()) {
				// Matches options by value-handler argument ("libraries" on the linker, "header"
				// on the compiler), not by id; only the first match is set.
				if (extraArgument.equals(option.getValueHandlerExtraArgument())) {
					ManagedBuildManager.setOption(cfg, tool, option, value);
					return;
				}
			}
		}
		throw new AssertionError(extraArgument);
	}

	/** The project's specs detector, as its configuration holds it (CDT registered it with that configuration). */
	private static MCUGCCBuiltinSpecsDetector detector(IProject project) {
		ICConfigurationDescription cfg = CoreModel.getDefault().getProjectDescription(project, false).getConfigurations()[0];
		// get() throws if no MCUGCCBuiltinSpecsDetector is attached, which fails the test.
		return (MCUGCCBuiltinSpecsDetector) ((ILanguageSettingsProvidersKeeper) cfg).getLanguageSettingProviders().stream()
				.filter(MCUGCCBuiltinSpecsDetector.class::isInstance).findFirst().get();
	}

	/** Job 18: the discovered include paths and symbols follow the project's C library. */
	@Test
	void discoveryFollowsTheLibrary() throws Exception {
		IProject project = Start.createProject("T5specs", "LPC1768", false);
		setLibrary(project, "libraries", LIB + "newlib.nohost");
		IDiscoveredPathInfo info = discover(project);
		// With newlib, the install-home include directory is dropped, as is the missing path, and
		// no -specs argument reaches the script.
		assertEquals(List.of(other), includes(info));
		assertFalse(info.getSymbols().containsKey("T5_SPECS"));
		assertEquals("12", info.getSymbols().get("__GNUC__"));

		setLibrary(project, "libraries", LIB + "codered.semihost");
		info = discover(project);
		// With Redlib the result flips: only the install-home directory remains, and T5_SPECS
		// echoes redlib.specs.
		assertEquals(List.of(arm), includes(info));
		assertEquals("redlib.specs", info.getSymbols().get("T5_SPECS"));
	}

	/** Job 19: the built-in specs detector's C and C++ commands hold the part's core and the library's specs file. */
	@Test
	void detectorCommandHasTheSpecsFile() throws Exception {
		IProject nano = Start.createProject("T5nano", "LPC845", true);
		setLibrary(nano, "libraries", LIB + "newlibnano.nohost");
		IProject red = Start.createProject("T5red", "LPC55S69", true);
		setLibrary(red, "libraries", LIB + "codered.nohost");
		for (String language : new String[] { GCC, GPP }) {
			String command = detector(nano).resolveCommand(language);
			// Expected form: gcc or c++ driver, -mcpu=cortex-m0plus for the LPC845, nano.specs for
			// newlib-nano, the preprocessor flags, and a quoted spec.c or spec.cpp.
			assertTrue(command.matches("arm-none-eabi-(gcc|c\\+\\+) .*-mcpu=cortex-m0plus .*-specs=nano.specs -E -P -v -dD \".*/spec\\.cp*\""), command);
			command = detector(red).resolveCommand(language);
			assertTrue(command.contains("-mcpu=cortex-m33 ") && command.contains(" -specs=redlib.specs "), command);
		}
		setLibrary(red, "libraries", LIB + "none");
		// With library "none", no -specs argument appears at all.
		assertFalse(detector(red).resolveCommand(GPP).contains("-specs"));
	}

	/** Job 19: the detector of another configuration takes that configuration's library, not the default one's. */
	@Test
	void detectorTakesItsConfigurationsLibrary() throws Exception {
		IProject project = Start.createProject("T5release", "LPC845", false);
		setLibrary(project, "libraries", LIB + "newlibnano.nohost");
		ManagedProject info = (ManagedProject) ManagedBuildManager.getBuildInfo(project);
		// Built from the default configuration's base, so it has the same tools before its linker
		// gets codered.
		IConfiguration release = info.createConfiguration(BuildDefinitions.get(info.getDefaultConfiguration().getBaseId()));
		ITool linker = release.getTargetTool();
		ManagedBuildManager.setOption(release, linker, OptionHandlerUtils.findOption(linker, "libraries"), LIB + "codered.nohost");
		MCUGCCBuiltinSpecsDetector detector = new MCUGCCBuiltinSpecsDetector();
		// The detector is registered only with Release, so its options follow Release's redlib
		// choice, though the default configuration uses newlib-nano.
		detector.registerListener(CoreModel.getDefault().getProjectDescription(project, true).createConfiguration(release.getId(), "Release", null));
		assertTrue(detector.getToolOptions(GCC).endsWith(" -specs=redlib.specs"), detector.getToolOptions(GCC));
	}

	/** Rule: without a library option on the target tool the compiler's header option decides; make and other projects count as not Redlib. */
	@Test
	void libraryFromHeadersOrNone() throws Exception {
		IProject lib = ResourcesPlugin.getWorkspace().getRoot().getProject("T5specsLib");
		lib.create(null);
		lib.open(null);
		ManagedBuildManager.createManagedProject(lib, "com.fenvavio.advproject.projecttype.lib", false);
		// A library project has no library option on its target tool, so the compiler's header
		// option decides.
		setLibrary(lib, "header", "com.fenvavio.advproject.gcc.hdrlib.codered");
		assertEquals("codered", CRTSpecsUtils.getLibraryType(lib));
		assertEquals(List.of(arm), includes(discover(lib)));
		// The header option alone yields redlib.specs; switching it to newlibnano gives
		// nano.specs.
		assertTrue(detector(lib).getToolOptions(GCC).endsWith(" -specs=redlib.specs"));
		setLibrary(lib, "header", "com.fenvavio.advproject.gcc.hdrlib.newlibnano");
		assertTrue(detector(lib).getToolOptions(GCC).endsWith(" -specs=nano.specs"));

		IProject make = ResourcesPlugin.getWorkspace().getRoot().getProject("T5specsMake");
		make.create(null);
		make.open(null);
		IProjectDescription des = make.getDescription();
		// Gets the C nature only, with no managed build info; plain gets no C nature at all.
		des.setNatureIds(new String[] { "org.eclipse.cdt.core.cnature" });
		make.setDescription(des, null);
		IProject plain = ResourcesPlugin.getWorkspace().getRoot().getProject("T5specsPlain");
		plain.create(null);
		plain.open(null);
		for (IProject project : new IProject[] { make, plain }) {
			IDiscoveredPathInfo info = discover(project);
			// Both are treated as not Redlib: only the outside directory, and no specs symbol.
			assertEquals(List.of(other), includes(info), project.getName());
			assertFalse(info.getSymbols().containsKey("T5_SPECS"));
		}
	}
}
