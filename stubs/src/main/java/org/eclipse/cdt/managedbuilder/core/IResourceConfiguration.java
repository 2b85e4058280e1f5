// Stands in for CDT, which no registry serves.
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.core.resources.IResource;

/**
 * Build settings of a file in a configuration.
 */
public interface IResourceConfiguration extends IResourceInfo {
	IResource getOwner();
}
