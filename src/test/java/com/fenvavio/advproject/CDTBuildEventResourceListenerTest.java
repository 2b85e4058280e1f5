package com.fenvavio.advproject;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenvavio.config.info.IMulticoreInfo;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import start.Start;

class CDTBuildEventResourceListenerTest {

	private static final String STATE = "com.fenvavio.advproject.link.securestate"; //$NON-NLS-1$

	@BeforeAll
	static void boot() throws Exception {
		TestRuntime.boot();
	}

	/** A TrustZone project of the given state (none, secure, nonsecure) on the LPC55S69. */
	private static IProject trustZoneProject(String name, String state) throws Exception {
		IProject project = Start.createProject(name, "LPC55S69", false); //$NON-NLS-1$
		IConfiguration config = ManagedBuildManager.getBuildInfo(project).getDefaultConfiguration();
		ITool linker = config.calculateTargetTool();
		for (IOption option : linker.getOptions()) {
			if (STATE.equals(option.getBaseId())) {
				ManagedBuildManager.setOption(config, linker, option, STATE + '.' + state);
			}
		}
		return project;
	}

	/** A multicore project of the given role (master or a slave's name) on the LPC55S69. */
	private static IProject multicoreProject(String name, String role) throws Exception {
		IProject project = Start.createProject(name, "LPC55S69", false); //$NON-NLS-1$
		IConfiguration config = ManagedBuildManager.getBuildInfo(project).getDefaultConfiguration();
		ITool linker = config.calculateTargetTool();
		ManagedBuildManager.setOption(config, linker, linker.getOptionBySuperClassId("com.fenvavio.advproject.link.multicore.slave"), role); //$NON-NLS-1$
		return project;
	}

	private static void reference(IProject project, IProject... referenced) throws Exception {
		IProjectDescription description = project.getDescription();
		description.setReferencedProjects(referenced);
		project.setDescription(description, null);
	}

	private static String configId(IProject project) {
		return CoreModel.getDefault().getProjectDescription(project, false).getConfigurations()[0].getId();
	}

	/** Reference info of the project's configurations by name. */
	private static Map<String, Map<String, String>> references(IProject project) {
		Map<String, Map<String, String>> refs = new HashMap<>();
		for (ICConfigurationDescription config : CoreModel.getDefault().getProjectDescription(project, false).getConfigurations()) {
			refs.put(config.getName(), config.getReferenceInfo());
		}
		return refs;
	}

	/** Builds the workspace; returns the project's references as a later PRE_BUILD listener (the builders) sees them. */
	private static Map<String, Map<String, String>> build(IProject project, int kind) throws Exception {
		Map<String, Map<String, String>> during = new HashMap<>();
		IResourceChangeListener recorder = event -> {
			if (event.getBuildKind() == kind) {
				during.putAll(references(project));
			}
		};
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		workspace.addResourceChangeListener(recorder, IResourceChangeEvent.PRE_BUILD);
		try {
			workspace.build(kind, null);
		} finally {
			workspace.removeResourceChangeListener(recorder);
		}
		return during;
	}

	/** Job 4: a non-secure project references its secure project's same-named configuration during a build, then its own again. */
	@Test
	void secureConfigurationReferencedDuringBuild() throws Exception {
		IProject secure = trustZoneProject("CbeSecure", "secure"); //$NON-NLS-1$ //$NON-NLS-2$
		IProject nonSecure = trustZoneProject("CbeNonSecure", "nonsecure"); //$NON-NLS-1$ //$NON-NLS-2$
		reference(nonSecure, secure);
		ICProjectDescription description = CoreModel.getDefault().getProjectDescription(nonSecure, true);
		description.getConfigurations()[0].setReferenceInfo(Map.of("Earlier", "earlier.id")); //$NON-NLS-1$ //$NON-NLS-2$
		CoreModel.getDefault().setProjectDescription(nonSecure, description);

		Map<String, Map<String, String>> during = build(nonSecure, IncrementalProjectBuilder.FULL_BUILD);
		assertEquals(Map.of("Debug", Map.of("CbeSecure", configId(secure))), during); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(Map.of("Debug", Map.of("Earlier", "earlier.id")), references(nonSecure)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/** Job 4, multicore: a master references its slave project's same-named configuration during a build, then its own again. */
	@Test
	void slaveConfigurationReferencedDuringBuild() throws Exception {
		IProject slave = multicoreProject("CbeSlave", "core1"); //$NON-NLS-1$ //$NON-NLS-2$
		IProject master = multicoreProject("CbeMaster", IMulticoreInfo.MASTER); //$NON-NLS-1$
		reference(master, slave);
		assertEquals(Map.of("Debug", Map.of("CbeSlave", configId(slave))), build(master, IncrementalProjectBuilder.FULL_BUILD)); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(Map.of("Debug", Map.of()), references(master)); //$NON-NLS-1$
	}

	/** Job 4: a configuration added while the project builds keeps its references after the build. */
	@Test
	void configurationAddedDuringBuildKeepsItsReferences() throws Exception {
		IProject secure = trustZoneProject("CbeSecure3", "secure"); //$NON-NLS-1$ //$NON-NLS-2$
		IProject nonSecure = trustZoneProject("CbeNonSecure3", "nonsecure"); //$NON-NLS-1$ //$NON-NLS-2$
		reference(nonSecure, secure);
		IResourceChangeListener adder = event -> {
			ICProjectDescription description = CoreModel.getDefault().getProjectDescription(nonSecure, true);
			description.createConfiguration("cbe.added", "Added", null).setReferenceInfo(Map.of("CbeSecure3", "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			try {
				CoreModel.getDefault().setProjectDescription(nonSecure, description);
			} catch (CoreException e) {
				throw new IllegalStateException(e);
			}
		};
		ResourcesPlugin.getWorkspace().addResourceChangeListener(adder, IResourceChangeEvent.PRE_BUILD);
		try {
			build(nonSecure, IncrementalProjectBuilder.FULL_BUILD);
		} finally {
			ResourcesPlugin.getWorkspace().removeResourceChangeListener(adder);
		}
		assertEquals(Map.of("Debug", Map.of(), "Added", Map.of("CbeSecure3", "")), references(nonSecure)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	/**
	 * Job 4 rules: a configuration the secure project lacks gets an empty id; references to projects that are not
	 * secure, or closed, are dropped; a clean build and a secure project are left alone.
	 */
	@Test
	void pairingByNameAndWhatIsSkipped() throws Exception {
		IProject secure = trustZoneProject("CbeSecure2", "secure"); //$NON-NLS-1$ //$NON-NLS-2$
		IProject closed = trustZoneProject("CbeSecureClosed", "secure"); //$NON-NLS-1$ //$NON-NLS-2$
		IProject plain = trustZoneProject("CbePlain", "none"); //$NON-NLS-1$ //$NON-NLS-2$
		IProject other = trustZoneProject("CbeOtherNonSecure", "nonsecure"); //$NON-NLS-1$ //$NON-NLS-2$
		IProject nonSecure = trustZoneProject("CbeNonSecure2", "nonsecure"); //$NON-NLS-1$ //$NON-NLS-2$
		reference(nonSecure, plain, secure, other, closed);
		reference(secure, plain);
		ICProjectDescription description = CoreModel.getDefault().getProjectDescription(nonSecure, true);
		description.createConfiguration("cbe.release", "Release", null); //$NON-NLS-1$ //$NON-NLS-2$
		CoreModel.getDefault().setProjectDescription(nonSecure, description);
		closed.close(null);

		assertEquals(Map.of("Debug", Map.of("CbeSecure2", configId(secure)), "Release", Map.of("CbeSecure2", "")), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				build(nonSecure, IncrementalProjectBuilder.INCREMENTAL_BUILD));
		assertEquals(Map.of("Debug", Map.of()), build(secure, IncrementalProjectBuilder.FULL_BUILD)); //$NON-NLS-1$
		assertEquals(Map.of("Debug", Map.of(), "Release", Map.of()), build(nonSecure, IncrementalProjectBuilder.CLEAN_BUILD)); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
