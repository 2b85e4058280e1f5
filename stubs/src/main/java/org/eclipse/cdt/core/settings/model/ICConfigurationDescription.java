// Stands in for CDT, which no registry serves.
package org.eclipse.cdt.core.settings.model;

import java.util.Map;

/**
 * One configuration of a project description.
 */
public interface ICConfigurationDescription {
	String getId();

	String getName();

	ICProjectDescription getProjectDescription();

	boolean isActive();

	/** Referenced project names mapped to configuration ids (empty: the active one). */
	Map<String, String> getReferenceInfo();

	void setReferenceInfo(Map<String, String> refs) throws WriteAccessException;

	ICBuildSetting getBuildSetting();
}
