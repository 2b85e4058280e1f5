// Stands in for CDT, which no registry serves.
package org.eclipse.cdt.core.language.settings.providers;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;

/**
 * A provider with an id, taken from its extension when it is created from one.
 */
public class LanguageSettingsBaseProvider implements ILanguageSettingsProvider, IExecutableExtension {
	private String id;

	public LanguageSettingsBaseProvider() {
	}

	public LanguageSettingsBaseProvider(String id) {
		this.id = id;
	}

	@Override
	public void setInitializationData(IConfigurationElement config, String propertyName, Object data) {
		id = config.getAttribute("id"); //$NON-NLS-1$
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String toString() {
		return id;
	}
}
