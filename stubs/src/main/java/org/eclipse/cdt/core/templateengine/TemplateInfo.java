// Stands in for CDT, which no registry serves.
package org.eclipse.cdt.core.templateengine;

/**
 * Where a template comes from: its plug-in and the path of its template.xml in that plug-in.
 */
public class TemplateInfo {
	private final String pluginId;
	private final String templatePath;

	public TemplateInfo(String pluginId, String templatePath) {
		this.pluginId = pluginId;
		this.templatePath = templatePath;
	}

	public String getPluginId() {
		return pluginId;
	}

	public String getTemplatePath() {
		return templatePath;
	}
}
