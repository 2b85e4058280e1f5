// Stands in for CDT, which no registry serves.
package org.eclipse.cdt.managedbuilder.core;

/**
 * The managed build model of a project: its configurations.
 */
public interface IManagedProject {
	IConfiguration[] getConfigurations();
}
