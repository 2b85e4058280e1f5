// Stands in for CDT, which no registry serves.
package org.eclipse.cdt.managedbuilder.language.settings.providers;

import org.eclipse.cdt.core.language.settings.providers.ICListenerAgent;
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
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IConfigurationElement;

/**
 * Detects the GCC compiler's built-in settings for a configuration; contributed to
 * org.eclipse.cdt.core.LanguageSettingsProvider, whose parameter is the detection command.
 */
public class GCCBuiltinSpecsDetector extends LanguageSettingsBaseProvider implements ICListenerAgent {
	/** The configuration being detected for; null for a global provider. */
	protected ICConfigurationDescription currentCfgDescription;
	private String command;

	@Override
	public void setInitializationData(IConfigurationElement config, String propertyName, Object data) {
		super.setInitializationData(config, propertyName, data);
		command = config.getAttribute("parameter"); //$NON-NLS-1$
	}

	@Override
	public void registerListener(ICConfigurationDescription cfgDescription) {
		currentCfgDescription = cfgDescription;
	}

	@Override
	public void unregisterListener() {
		currentCfgDescription = null;
	}

	/**
	 * The command line that detects the language's built-ins: the parameter, its ${COMMAND} the
	 * command of the configuration's tool for the language, ${FLAGS} the tool options and ${INPUTS}
	 * the spec file with the tool's first source extension; null without such a tool or parameter.
	 * Public here, protected in CDT, so that the command can be read.
	 */
	public String resolveCommand(String languageId) {
		for (ITool tool : tools()) {
			IConfigurationElement input = inputType(tool, languageId);
			if (input != null && command != null) {
				String spec = ResourcesPlugin.getWorkspace().getRoot().getLocation()
						.append(".metadata/.plugins/org.eclipse.cdt.managedbuilder.core/spec." + input.getAttribute("sources").split(",")[0]).toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				return command.replace("${COMMAND}", BuildDefinitions.attribute(((Tool) tool).getElement(), "command")) //$NON-NLS-1$ //$NON-NLS-2$
						.replace("${FLAGS}", getToolOptions(languageId)).replace("${INPUTS}", spec); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		return null;
	}

	private ITool[] tools() {
		IConfiguration cfg = ManagedBuildManager.getConfigurationForDescription(currentCfgDescription);
		return cfg == null ? new ITool[0] : cfg.getFilteredTools();
	}

	/** The tool's input type of the language, or null. */
	private static IConfigurationElement inputType(ITool tool, String languageId) {
		return BuildDefinitions.children(((Tool) tool).getElement(), "inputType").stream() //$NON-NLS-1$
				.filter(t -> languageId.equals(t.getAttribute("languageId"))).findFirst().orElse(null); //$NON-NLS-1$
	}

	/**
	 * The command-line flags, separated by spaces, of the options marked useByScannerDiscovery in
	 * the configuration's tools that have an inputType of the language.
	 */
	protected String getToolOptions(String languageId) {
		StringBuilder flags = new StringBuilder();
		for (ITool tool : tools()) {
			if (inputType(tool, languageId) != null) {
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
