// Stands in for CDT, which no registry serves.
package org.eclipse.cdt.core.language.settings.providers;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

/**
 * Creates language-settings providers from the org.eclipse.cdt.core.LanguageSettingsProvider extensions.
 */
public class LanguageSettingsManager {
	private static final String PROVIDER_EXTENSION_POINT = "org.eclipse.cdt.core.LanguageSettingsProvider"; //$NON-NLS-1$

	/**
	 * Fresh providers for the ids, in their order. An id with no extension (or no class) gets a base
	 * provider of that id.
	 */
	public static List<ILanguageSettingsProvider> createLanguageSettingsProviders(String[] ids) {
		List<ILanguageSettingsProvider> providers = new ArrayList<>();
		IConfigurationElement[] elements = Platform.getExtensionRegistry()
				.getConfigurationElementsFor(PROVIDER_EXTENSION_POINT);
		for (String id : ids) {
			ILanguageSettingsProvider provider = null;
			for (IConfigurationElement element : elements) {
				if ("provider".equals(element.getName()) && id.equals(element.getAttribute("id")) //$NON-NLS-1$ //$NON-NLS-2$
						&& element.getAttribute("class") != null) { //$NON-NLS-1$
					try {
						provider = (ILanguageSettingsProvider) element.createExecutableExtension("class"); //$NON-NLS-1$
					} catch (CoreException e) {
						Platform.getLog(LanguageSettingsManager.class).log(e.getStatus());
					}
					break;
				}
			}
			providers.add(provider != null ? provider : new LanguageSettingsBaseProvider(id));
		}
		return providers;
	}
}
