package com.fenvavio.advproject;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import start.Start;

class LinkerScriptNameListenerTest {

	@BeforeAll
	static void boot() throws Exception {
		TestRuntime.boot();
	}

	/** A managed project as the wizard makes it, its description not yet loaded. */
	static IProject managedProject(String name, boolean cpp) throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		project.create(null);
		project.open(null);
		ManagedBuildManager.createManagedProject(project, "com.fenvavio.advproject.projecttype.exe", cpp); //$NON-NLS-1$
		return project;
	}

	static IOption option(IConfiguration config, String baseId) {
		for (IOption option : config.calculateTargetTool().getOptions()) {
			if (baseId.equals(option.getBaseId())) {
				return option;
			}
		}
		throw new AssertionError(baseId);
	}

	/** Job 3: when a project is loaded, also anew after a rename, the registered listener names its script after project and configuration. */
	@Test
	void scriptNamedWhenProjectLoads() throws Exception {
		IProject project = managedProject("Lsn Load", false);
		// the first look at the build info loads the description
		IConfiguration config = ManagedBuildManager.getBuildInfo(project).getDefaultConfiguration();
		assertEquals("Lsn_Load_Debug.ld", option(config, "com.fenvavio.advproject.link.script").getStringValue()); //$NON-NLS-1$ //$NON-NLS-2$
		config = renameAndLoad(Start.createProject("LsnPart", "LPC845", false), "Lsn Renamed"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals("Lsn_Renamed_Debug.ld", option(config, "com.fenvavio.advproject.link.script").getStringValue()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** Job 3 rules: a C++ project's own script option is named; on a rename the name is renewed only while the script is managed. */
	@Test
	void cppOptionAndManagedOnly() throws Exception {
		IProject project = managedProject("LsnCpp", true);
		IConfiguration config = ManagedBuildManager.getBuildInfo(project).getDefaultConfiguration();
		IOption script = option(config, "com.fenvavio.advproject.link.cpp.script"); //$NON-NLS-1$
		assertEquals("LsnCpp_Debug.ld", script.getStringValue()); //$NON-NLS-1$

		ITool linker = config.calculateTargetTool();
		ManagedBuildManager.setOption(config, linker, option(config, "com.fenvavio.advproject.link.cpp.manage"), false); //$NON-NLS-1$
		ManagedBuildManager.setOption(config, linker, script, "own.ld"); //$NON-NLS-1$
		config = renameAndLoad(project, "LsnCpp2"); //$NON-NLS-1$
		assertEquals("own.ld", option(config, "com.fenvavio.advproject.link.cpp.script").getStringValue()); //$NON-NLS-1$ //$NON-NLS-2$

		ManagedBuildManager.setOption(config, linker, option(config, "com.fenvavio.advproject.link.cpp.manage"), true); //$NON-NLS-1$
		config = renameAndLoad((IProject) config.getOwner(), "LsnCpp3"); //$NON-NLS-1$
		assertEquals("LsnCpp3_Debug.ld", option(config, "com.fenvavio.advproject.link.cpp.script").getStringValue()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** Renames the project as the IDE does; the first look at the renamed project's build info loads it. */
	private static IConfiguration renameAndLoad(IProject project, String name) throws Exception {
		project.move(new Path(name), true, null);
		return ManagedBuildManager.getBuildInfo(project.getWorkspace().getRoot().getProject(name)).getDefaultConfiguration();
	}
}
