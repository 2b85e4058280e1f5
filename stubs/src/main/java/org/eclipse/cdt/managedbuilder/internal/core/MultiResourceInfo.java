// Stands in for CDT, which no registry serves.
package org.eclipse.cdt.managedbuilder.internal.core;

import org.eclipse.cdt.managedbuilder.core.IResourceInfo;

/**
 * The build settings of a resource in several configurations edited at once.
 */
public abstract class MultiResourceInfo implements IResourceInfo {
}
