// Stands in for CDT, which no registry serves.
package org.eclipse.cdt.managedbuilder.language.settings.providers;

import org.eclipse.cdt.core.language.settings.providers.LanguageSettingsBaseProvider;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.internal.core.BuildDefinitions;
import org.eclipse.cdt.managedbuilder.internal.core.Option;
import org.eclipse.cdt.managedbuilder.internal.core.Tool;

/**
 * Detects the GCC compiler's built-in settings for a configuration; contributed to
 * org.eclipse.cdt.core.LanguageSettingsProvider.
 */
public class GCCBuiltinSpecsDetector extends LanguageSettingsBaseProvider {
	/** The configuration being detected for; null for a global provider. */
	protected ICConfigurationDescription currentCfgDescription;

	/**
	 * The command-line flags, separated by spaces, of the options marked useByScannerDiscovery in
	 * the configuration's tools that have an inputType of the language.
	 */
	protected String getToolOptions(String languageId) {
		StringBuilder flags = new StringBuilder();
		IConfiguration cfg = ManagedBuildManager.getConfigurationForDescription(currentCfgDescription);
		for (ITool tool : cfg == null ? new ITool[0] : cfg.getFilteredTools()) {
			if (BuildDefinitions.children(((Tool) tool).getElement(), "inputType").stream() //$NON-NLS-1$
					.anyMatch(t -> languageId.equals(t.getAttribute("languageId")))) { //$NON-NLS-1$
				for (IOption option : tool.getOptions()) {
					if (Boolean.parseBoolean(BuildDefinitions.attribute(((Option) option).getElement(), "useByScannerDiscovery"))) { //$NON-NLS-1$
						flags.append(' ').append(flag(option));
					}
				}
			}
		}
		return flags.toString().replaceAll("\\s+", " ").trim(); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** The option as on the command line: boolean and string options with their command, enumerated ones by their value's command. */
	private static String flag(IOption option) {
		try {
			String command = option.getCommand() == null ? "" : option.getCommand(); //$NON-NLS-1$
			switch (option.getValueType()) {
			case IOption.BOOLEAN:
				return option.getBooleanValue() ? command : ""; //$NON-NLS-1$
			case IOption.ENUMERATED:
				return option.getEnumCommand(option.getStringValue());
			case IOption.STRING:
				return option.getStringValue().isEmpty() ? "" : command + option.getStringValue(); //$NON-NLS-1$
			default:
				return ""; //$NON-NLS-1$
			}
		} catch (BuildException e) {
			return ""; //$NON-NLS-1$
		}
	}
}
