// Stands in for CDT, which no registry serves.
package org.eclipse.cdt.core.settings.model;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

/**
 * The C/C++ description of a project: its configurations and its storage by module id.
 */
public interface ICProjectDescription {
	IProject getProject();

	ICConfigurationDescription[] getConfigurations();

	/** Adds a configuration, copying the settings of base when it is not null. */
	ICConfigurationDescription createConfiguration(String id, String name, ICConfigurationDescription base)
			throws WriteAccessException;

	/** The active configuration: the first one. */
	ICConfigurationDescription getActiveConfiguration();

	/** The configuration whose settings are shown by default: the active one. */
	ICConfigurationDescription getDefaultSettingConfiguration();

	/** The storage root of the module, made when create is set; null otherwise when missing. */
	ICStorageElement getStorage(String moduleId, boolean create) throws CoreException;

	void removeStorage(String moduleId) throws CoreException;
}
