/*
 * Drives the toolchain's option value handler through one managed LPC1768 project created in boot
 * and shared as static state by every test: options are set through ManagedBuildManager and the
 * test checks the values the handler forces, mends or names, the enumerated choices it allows, and
 * the DWARF-4 flag it adds when a project description is loaded. Because the configuration is
 * shared, several tests put the architecture back to cortex-m3 or the secure state back to none
 * before they end, so later tests start from a known core. The private loaded helper replays a
 * load event through the handler's static listener via reflection.
 */
package com.fenvavio.advproject.custom.optionhandlers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvavio.advproject.Activator;
import com.fenvavio.advproject.TestRuntime;
import com.fenvavio.advproject.custom.OptionEditors;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.CProjectDescriptionEvent;
import org.eclipse.cdt.core.settings.model.ICProjectDescriptionListener;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedOptionValueHandler;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.QualifiedName;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import start.Start;

class OptionHandlerTest {

	/**
	 * Prefix of the enumerated architecture ids: appending a core gives a full id such as
	 * "com.fenvavio.advproject.gcc.arch.cortex-m0", and dropping the trailing dot gives the id of
	 * the architecture option itself.
	 */
	private static final String ARCH = "com.fenvavio.advproject.gcc.arch."; //$NON-NLS-1$
	/**
	 * Set once in boot and changed by the tests, so the values one test leaves behind are what the
	 * next test reads.
	 */
	private static IProject project;
	private static IConfiguration cfg;
	private static ITool gcc;
	private static ITool linker;

	@BeforeAll
	static void boot() throws Exception {
		TestRuntime.boot();
		project = Start.createProject("t3_handlers", "LPC1768", false);
		cfg = ManagedBuildManager.getBuildInfo(project).getDefaultConfiguration();
		// The compiler is looked up by its tool id, while the linker is taken as the
		// configuration's target tool.
		gcc = OptionEditors.tool(cfg, "com.fenvavio.advproject.gcc");
		linker = cfg.getTargetTool();
	}

	/**
	 * Looks the option up by superclass id, so "thumb" becomes
	 * "com.fenvavio.advproject.gcc.thumb".
	 */
	private static IOption gccOption(String suffix) {
		return gcc.getOptionBySuperClassId("com.fenvavio.advproject.gcc." + suffix);
	}

	private static IOption linkOption(String suffix) {
		return linker.getOptionBySuperClassId("com.fenvavio.advproject.link." + suffix);
	}

	/** Job 6: values set on options reach their handlers: thumb forced by the core, script path mended, script named on manage. */
	@Test
	void setOptionReachesTheHandlers() throws Exception {
		// Thumb is cleared before each architecture change, so the following assertion shows what
		// the handler did: a cortex-m0 id turns it back on, while "arm7tdmi", passed without the
		// ARCH prefix, leaves it false.
		IOption thumb = gccOption("thumb");
		ManagedBuildManager.setOption(cfg, gcc, thumb, false);
		ManagedBuildManager.setOption(cfg, gcc, gccOption("arch"), ARCH + "cortex-m0");
		assertTrue(thumb.getBooleanValue(), "a thumb-only core forces thumb");
		ManagedBuildManager.setOption(cfg, gcc, thumb, false);
		ManagedBuildManager.setOption(cfg, gcc, gccOption("arch"), "arm7tdmi");
		assertFalse(thumb.getBooleanValue(), "another core keeps it");
		// Restores the core the later tests expect.
		ManagedBuildManager.setOption(cfg, gcc, gccOption("arch"), ARCH + "cortex-m3");

		IOption script = linkOption("script");
		// Clearing the rebuild state first means needsRebuild can only be true at the assertion
		// below if setting the script marked the configuration.
		cfg.setRebuildState(false);
		// The handler trims the value and turns backslashes into slashes: " ld\sub\x.ld " is
		// stored as "ld/sub/x.ld".
		ManagedBuildManager.setOption(cfg, linker, script, " ld\\sub\\x.ld ");
		assertEquals("ld/sub/x.ld", script.getStringValue());
		assertTrue(cfg.needsRebuild());

		// The script is emptied first, so turning on the manage option has to name it, here after
		// the project alone: "t3_handlers.ld".
		ManagedBuildManager.setOption(cfg, linker, script, "");
		ManagedBuildManager.setOption(cfg, linker, linkOption("manage"), true);
		assertEquals("t3_handlers.ld", script.getStringValue());
	}

	/** Job 6: the reset names the linker script after project and configuration, but only for a project with a part. */
	@Test
	void resetNamesScriptOnlyWithAPart() throws Exception {
		// One project per part: for "LPC845" the default event names the script
		// project_configuration.ld, giving "t3_resetLPC845_Debug.ld", while "NONE" leaves it
		// empty.
		for (String part : new String[] { "LPC845", "NONE" }) {
			IConfiguration other = ManagedBuildManager.getBuildInfo(Start.createProject("t3_reset" + part, part, false))
					.getDefaultConfiguration();
			ManagedBuildManager.performValueHandlerEvent(other, IManagedOptionValueHandler.EVENT_SETDEFAULT);
			assertEquals(part.equals("NONE") ? "" : "t3_resetLPC845_Debug.ld",
					other.getTargetTool().getOptionBySuperClassId("com.fenvavio.advproject.link.script").getStringValue());
		}
	}

	/** Rule: an architecture applied beside a thumb option that is not boolean leaves that option alone, with no error. */
	@Test
	void architectureLeavesNonBooleanThumbAlone() throws Exception {
		List<String> log = new ArrayList<>();
		ILogListener listener = (status, plugin) -> log.add(status.getMessage());
		// The thumb option is made a string before the listener is attached, so only messages
		// logged while the cortex-m0 id is applied are collected.
		gccOption("thumb").setValueType(IOption.STRING);
		Platform.addLogListener(listener);
		try {
			ManagedBuildManager.setOption(cfg, gcc, gccOption("arch"), ARCH + "cortex-m0");
		} finally {
			// Restoring the boolean type and cortex-m3 in finally keeps the shared configuration
			// usable even when setOption throws; the empty-log check comes only afterwards.
			Platform.removeLogListener(listener);
			gccOption("thumb").setValueType(IOption.BOOLEAN);
			ManagedBuildManager.setOption(cfg, gcc, gccOption("arch"), ARCH + "cortex-m3");
		}
		assertEquals(List.of(), log);
	}

	/** Rule: on open a string architecture becomes the enumerated id of the core it names. */
	@Test
	void openTurnsStringArchitectureIntoEnum() throws Exception {
		// The assembler's architecture option; it is set to the string "CORTEX-M4", and after
		// EVENT_OPEN the handler returns true and both value and default become the lower-case
		// enumerated id ending in "cortex-m4".
		IOption arch = OptionEditors.tool(cfg, "com.fenvavio.advproject.gas").getOptionBySuperClassId(ARCH.substring(0, ARCH.length() - 1));
		arch.setValueType(IOption.STRING);
		arch.setValue("CORTEX-M4");
		assertTrue(new OptionHandler().handleValue(cfg, arch.getOptionHolder(), arch, "architecture",
				IManagedOptionValueHandler.EVENT_OPEN));
		assertEquals(IOption.ENUMERATED, arch.getValueType());
		assertEquals(ARCH + "cortex-m4", arch.getValue());
		assertEquals(ARCH + "cortex-m4", arch.getDefaultValue());
	}

	/** Rule: the FPU list offers only what the core has, and a fixed secure gateway needs an SG_veneer_table region. */
	@Test
	void enumFiltersForFpuAndPlacement() throws Exception {
		OptionHandler handler = new OptionHandler();
		IOption fpu = gccOption("fpu");
		// Each case is core, FPU entry and expected answer: a cortex-m3 accepts only "None", a
		// cortex-m4 takes the FPv4 hard-ABI entry but not the FPv5 soft one, and a cortex-m7 takes
		// FPv5-D16.
		String[][] cases = { { "cortex-m3", "FPv4-SP-D16 (Hard ABI)", "false" }, { "cortex-m3", "None", "true" },
				{ "cortex-m4", "FPv4-SP-D16 (Hard ABI)", "true" }, { "cortex-m4", "FPv5-SP-D16 (Soft ABI)", "false" },
				{ "cortex-m7", "FPv5-D16 (Hard ABI)", "true" } };
		for (String[] c : cases) {
			ManagedBuildManager.setOption(cfg, gcc, gccOption("arch"), ARCH + c[0]);
			assertEquals(Boolean.parseBoolean(c[2]), handler.isEnumValueAppropriate(cfg, gcc, fpu, "fpu", c[1]), c[0] + " " + c[1]);
		}

		IOption state = linkOption("securestate");
		IOption placement = linkOption("sgstubs.placement");
		// With the secure state still at its default, "Fixed" placement is offered; once the state
		// is secure it is refused and "Append" is still offered.
		assertTrue(handler.isEnumValueAppropriate(cfg, linker, placement, "placement", "Fixed"));
		ManagedBuildManager.setOption(cfg, linker, state, "com.fenvavio.advproject.link.securestate.nonsecure");
		// The two predicates are checked as exclusive for each state set.
		assertTrue(OptionHandler.isNonSecure(linker) && !OptionHandler.isSecure(linker));
		ManagedBuildManager.setOption(cfg, linker, state, "com.fenvavio.advproject.link.securestate.secure");
		assertTrue(OptionHandler.isSecure(linker) && !OptionHandler.isNonSecure(linker));
		assertFalse(handler.isEnumValueAppropriate(cfg, linker, placement, "placement", "Fixed"));
		assertTrue(handler.isEnumValueAppropriate(cfg, linker, placement, "placement", "Append"));
		// Setting the fixed placement id directly is read back by isSGStubFixed even though the
		// enum check above refused "Fixed" for this state.
		ManagedBuildManager.setOption(cfg, linker, placement, "com.fenvavio.advproject.link.sgstubs.placement.fixed");
		assertTrue(OptionHandler.isSGStubFixed(linker));
		// Puts the secure state back to none; the placement stays fixed.
		ManagedBuildManager.setOption(cfg, linker, state, "com.fenvavio.advproject.link.securestate.none");
	}

	/** Rule: DWARF-4 is added once per project, and not where debug info is off or a format is already chosen. */
	@Test
	void dwarf4AddedOnce() throws Exception {
		ITool cpp = OptionEditors.tool(cfg, "com.fenvavio.advproject.cpp");
		IOption gccOther = gccOption("option.debugging.other");
		IOption cppOther = cpp.getOptionBySuperClassId("com.fenvavio.advproject.cpp.option.debugging.other");
		// Both the C compiler and the C++ compiler already carry the flag from when boot created
		// and loaded the project.
		assertEquals("-gdwarf-4", gccOther.getStringValue(), "added when the project was loaded");
		assertEquals("-gdwarf-4", cppOther.getStringValue());
		// The info marker may appear after the load has returned, so this polls up to 100 times at
		// 50 ms, about five seconds, before requiring exactly one marker.
		for (int i = 0; i < 100 && project.findMarkers("com.fenvavio.advproject.dwarf4FlagInfo", false, IResource.DEPTH_ZERO).length == 0; i++) {
			Thread.sleep(50);
		}
		assertEquals(1, project.findMarkers("com.fenvavio.advproject.dwarf4FlagInfo", false, IResource.DEPTH_ZERO).length);

		// Replaying the load without forgetting the persistent enforcement property must not add
		// the flag to the emptied option again.
		ManagedBuildManager.setOption(cfg, gcc, gccOther, "");
		loaded(false);
		assertEquals("", gccOther.getStringValue(), "not again");

		// With the C compiler's debug level set to none nothing is added there, while the C++
		// option "-g3" gains the flag as "-g3 -gdwarf-4".
		ManagedBuildManager.setOption(cfg, gcc, gccOption("option.debugging.level"), "com.fenvavio.advproject.gcc.option.debugging.level.none");
		ManagedBuildManager.setOption(cfg, cpp, cppOther, "-g3");
		loaded(true);
		assertEquals("", gccOther.getStringValue(), "debug info off");
		assertEquals("-g3 -gdwarf-4", cppOther.getStringValue());
		// "-ggdb3" counts as a chosen format, so a further forgotten load leaves it unchanged.
		ManagedBuildManager.setOption(cfg, cpp, cppOther, "-ggdb3");
		loaded(true);
		assertEquals("-ggdb3", cppOther.getStringValue(), "a format already chosen");
	}

	/** Sends the project's description as loaded again, after forgetting the enforcement when asked. */
	private static void loaded(boolean forget) throws Exception {
		if (forget) {
			// Setting the persistent property to null removes it, so the listener treats the
			// project as never enforced.
			project.setPersistentProperty(new QualifiedName(Activator.getDefault().getPluginID(), "dwarf4FlagEnforced"), null);
		}
		// The listener is a private static field, hence get(null); the event carries the project's
		// current description, read with write access off.
		Field field = OptionHandler.class.getDeclaredField("projectDescriptionListener");
		field.setAccessible(true);
		((ICProjectDescriptionListener) field.get(null)).handleEvent(new CProjectDescriptionEvent(CProjectDescriptionEvent.LOADED,
				CoreModel.getDefault().getProjectDescription(project, false)));
	}
}
