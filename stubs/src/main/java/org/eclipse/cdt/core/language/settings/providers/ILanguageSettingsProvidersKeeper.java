// Stands in for CDT, which no registry serves.
package org.eclipse.cdt.core.language.settings.providers;

import java.util.List;

/**
 * Keeps a configuration's language-settings providers and the ids of its default ones.
 */
public interface ILanguageSettingsProvidersKeeper {
	List<ILanguageSettingsProvider> getLanguageSettingProviders();

	void setLanguageSettingProviders(List<? extends ILanguageSettingsProvider> providers);

	String[] getDefaultLanguageSettingsProvidersIds();

	void setDefaultLanguageSettingsProvidersIds(String[] ids);
}
