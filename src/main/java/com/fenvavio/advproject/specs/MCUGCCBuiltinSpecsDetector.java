package com.fenvavio.advproject.specs;

import com.fenvavio.advproject.custom.OptionHandlerUtils;
import com.fenvavio.utils.general.ProjectUtils;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.language.settings.providers.GCCBuiltinSpecsDetector;
import org.eclipse.core.resources.IProject;

/**
 * Adds the Redlib or Newlib-Nano specs file to the builtin detection options.
 */
public class MCUGCCBuiltinSpecsDetector extends GCCBuiltinSpecsDetector {

	/**
	 * The constant for library type Redlib (value "codered").
	 */
	public static final String LIBTYPE_REDLIB = "codered";  //$NON-NLS-1$

	/**
	 * The constant for library type Newlib-Nano (value "newlibnano").
	 */
	public static final String LIBTYPE_NEWLIB_NANO = "newlibnano";  //$NON-NLS-1$

	/**
	 * The redlib linker specs file name
	 */
	public static final String REDLIB_SPECS = "redlib.specs"; //$NON-NLS-1$

	/**
	 * The newlib nano linker specs file name
	 */
	public static final String NEWLIB_NANO_SPECS = "nano.specs"; //$NON-NLS-1$

	private static final String SPECS = "-specs"; //$NON-NLS-1$


	@Override
	protected String getToolOptions(String languageId) {
		String toolOptions = super.getToolOptions(languageId);

		// A -specs option already in the tool options is kept; since this is a plain substring
		// test, any "-specs" text stops the library specs file from being added.
		if (!toolOptions.contains(SPECS)) {
			//see if project builds against redlib or newlib-nano
			String libType = getLibraryType(currentCfgDescription.getProjectDescription().getProject());
			// equalsIgnoreCase returns false for null, so an undetermined library type adds
			// nothing.
			if (LIBTYPE_REDLIB.equalsIgnoreCase(libType)) {
				toolOptions = toolOptions + " -specs=" + REDLIB_SPECS; //$NON-NLS-1$
			} else if (LIBTYPE_NEWLIB_NANO.equalsIgnoreCase(libType)) {
				toolOptions = toolOptions + " -specs=" + NEWLIB_NANO_SPECS; //$NON-NLS-1$
			}
		}

		return toolOptions;
	}


	/**
	 * Returns null for non-CDT projects, make projects, configurations without a target tool, or
	 * when no library option is found.
	 */
	private String getLibraryType(IProject project) {
		String libType = null;

		if (ProjectUtils.isCDTProject(project)) {
			if (!ProjectUtils.isMakeProject(project)) {
				// The library type comes from the configuration being detected.
				IConfiguration currConfig = ManagedBuildManager.getConfigurationForDescription(currentCfgDescription);
				ITool tool = currConfig.getTargetTool();
				if (tool != null) {
					IOption option = OptionHandlerUtils.findOption(tool, "libraries"); //$NON-NLS-1$
					// Without a "libraries" option on the target tool, the first filtered tool
					// with a "header" option is used instead.
					if (option == null) {
						for (ITool t : currConfig.getFilteredTools()) {
							tool =t;
							option = OptionHandlerUtils.findOption(tool, "header"); //$NON-NLS-1$
							if (option != null) {
								break;
							}
						}
					}

					if (option != null) {
						libType = OptionHandlerUtils.getLibtype(option);
					}
				}
			}
		}

		return libType;
	}


}
