// Stands in for CDT, which no registry serves.
package org.eclipse.cdt.managedbuilder.core;

/**
 * The tool chain of a configuration.
 */
public interface IToolChain extends IBuildObject {
	IConfiguration getParent();
}
