// Stands in for CDT, which no registry serves.
package org.eclipse.cdt.managedbuilder.core;

/**
 * The managed build information of a project.
 */
public interface IManagedBuildInfo {
	IManagedProject getManagedProject();

	/** The configuration of the project description's active configuration. */
	IConfiguration getDefaultConfiguration();

	String getConfigurationName();
}
