// Stands in for CDT, which no registry serves.
package org.eclipse.cdt.managedbuilder.internal.core;

import org.eclipse.cdt.managedbuilder.core.IResourceInfo;

/**
 * The base of the build settings of a resource in a configuration.
 */
public abstract class ResourceInfo implements IResourceInfo {
}
