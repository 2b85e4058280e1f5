// Stands in for CDT, which no registry serves.
package org.eclipse.cdt.managedbuilder.core;

/**
 * Build settings of a folder in a configuration.
 */
public interface IFolderInfo extends IResourceInfo {
}
