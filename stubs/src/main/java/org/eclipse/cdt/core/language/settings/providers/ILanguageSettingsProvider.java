// Stands in for CDT, which no registry serves.
package org.eclipse.cdt.core.language.settings.providers;

/**
 * A provider of language settings (include paths, macros) for configurations.
 */
public interface ILanguageSettingsProvider {
	String getId();
}
