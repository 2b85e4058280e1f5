// Stands in for CDT, which no registry serves.
package org.eclipse.cdt.managedbuilder.core;

/**
 * Build settings of a resource in a configuration.
 */
public interface IResourceInfo extends IBuildObject {
	IConfiguration getParent();

	ITool[] getTools();
}
