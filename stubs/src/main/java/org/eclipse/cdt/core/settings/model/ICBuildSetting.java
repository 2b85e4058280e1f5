// Stands in for CDT, which no registry serves.
package org.eclipse.cdt.core.settings.model;

/**
 * Build settings of a configuration.
 */
public interface ICBuildSetting {
	String[] getErrorParserIDs();

	void setErrorParserIDs(String[] ids);
}
