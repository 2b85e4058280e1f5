package com.fenvavio.utils.general;

import java.util.Set;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * What kind of C/C++ project a project is, from its natures and its managed build settings.
 */
public final class ProjectUtils {

	private static final String UTILS_ID = "com.fenvavio.utils"; //$NON-NLS-1$
	private static final String C_NATURE = "org.eclipse.cdt.core.cnature"; //$NON-NLS-1$
	private static final String CC_NATURE = "org.eclipse.cdt.core.ccnature"; //$NON-NLS-1$
	/** Artefact extensions of static and shared libraries. */
	private static final Set<String> LIBRARY_EXTENSIONS = Set.of("a", "lib", "so", "dll", "dylib"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

	private ProjectUtils() {
	}

	public static boolean isCDTProject(IProject project) {
		return hasNature(project, C_NATURE) || hasNature(project, CC_NATURE);
	}

	public static boolean isCppProject(IProject project) {
		return hasNature(project, CC_NATURE);
	}

	/**
	 * True for a C/C++ project without managed build settings (a Makefile project).
	 */
	public static boolean isMakeProject(IProject project) {
		return isCDTProject(project) && ManagedBuildManager.getBuildInfo(project) == null;
	}

	/**
	 * True for a managed project whose default configuration builds a library.
	 */
	public static boolean isLibraryProject(IProject project) {
		String extension = artifactExtension(project);
		return extension != null && LIBRARY_EXTENSIONS.contains(extension.toLowerCase());
	}

	/**
	 * True for a managed project whose default configuration builds an executable.
	 */
	public static boolean isExecutableProject(IProject project) {
		String extension = artifactExtension(project);
		return extension != null && !LIBRARY_EXTENSIONS.contains(extension.toLowerCase());
	}

	/**
	 * The tool that links the configuration's artefact (its target tool), or null.
	 *
	 * @throws CoreException when the project is not open
	 */
	public static ITool getLinker(IConfiguration config, IProject project) throws CoreException {
		if (!project.isOpen()) {
			throw new CoreException(new Status(IStatus.ERROR, UTILS_ID, "Project is not open: " + project.getName())); //$NON-NLS-1$
		}
		return config.getTargetTool();
	}

	private static String artifactExtension(IProject project) {
		IManagedBuildInfo info = isCDTProject(project) ? ManagedBuildManager.getBuildInfo(project) : null;
		IConfiguration config = info != null ? info.getDefaultConfiguration() : null;
		return config != null ? config.getArtifactExtension() : null;
	}

	private static boolean hasNature(IProject project, String nature) {
		try {
			return project.isOpen() && project.hasNature(nature);
		} catch (CoreException e) {
			return false;
		}
	}
}
