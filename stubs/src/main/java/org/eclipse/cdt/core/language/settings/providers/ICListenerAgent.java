// Stands in for CDT, which no registry serves.
package org.eclipse.cdt.core.language.settings.providers;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;

/**
 * A language-settings provider that CDT registers with the configuration it belongs to when the
 * configuration's providers are set up, and unregisters when they are dropped.
 */
public interface ICListenerAgent {
	void registerListener(ICConfigurationDescription cfgDescription);

	void unregisterListener();
}
