/*
 * Looks up a project's managed build configuration by its name.
 */
package com.fenvavio.utils.general;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;

/**
 * Managed build helpers.
 */
public final class BuildUtils {

	private BuildUtils() {
	}

	/**
	 * The project's managed configuration of that name, or null.
	 */
	public static IConfiguration getBuildConfiguration(IProject project, String name) {
		IManagedBuildInfo info = ManagedBuildManager.getBuildInfo(project);
		// A project without managed build info or a managed project has no configurations to
		// search.
		if (info == null || info.getManagedProject() == null) {
			return null;
		}
		for (IConfiguration config : info.getManagedProject().getConfigurations()) {
			// Names match case-sensitively and the first match wins, so a null name finds nothing.
			if (config.getName().equals(name)) {
				return config;
			}
		}
		return null;
	}
}
