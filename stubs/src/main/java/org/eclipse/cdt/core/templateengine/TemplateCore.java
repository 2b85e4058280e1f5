// Stands in for CDT, which no registry serves.
package org.eclipse.cdt.core.templateengine;

import java.util.HashMap;
import java.util.Map;

/**
 * A template being run: its info and the value store its processes read the macro values from.
 */
public class TemplateCore {
	private final TemplateInfo templateInfo;
	private final Map<String, String> valueStore = new HashMap<>();

	public TemplateCore(TemplateInfo templateInfo) {
		this.templateInfo = templateInfo;
	}

	public TemplateInfo getTemplateInfo() {
		return templateInfo;
	}

	/** The values by key; the map itself, so that callers can fill it. */
	public Map<String, String> getValueStore() {
		return valueStore;
	}
}
