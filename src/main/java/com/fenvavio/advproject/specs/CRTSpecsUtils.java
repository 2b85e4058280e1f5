package com.fenvavio.advproject.specs;

import com.fenvavio.advproject.custom.OptionHandlerUtils;
import com.fenvavio.utils.general.ProjectUtils;

import java.util.ArrayList;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;

public class CRTSpecsUtils {

	public static final String LIBTYPE_REDLIB = "codered";
	public static final String LIBTYPE_NEWLIB = "newlib";
	public static final String LIBTYPE_NEWIB_NANO = "newlibnano";

	// Tool extra option names
	public static final String[] builtInOptionExtraNames = { "architecture", "fpu" };
	public static final String[] additionalSpecOptions = { "-fsigned-char" };

	/**
	 * @param resource
	 * @param project
	 *
	 * @return an array list of additional tool settings
	 */
	public static ArrayList<String> getAdditionalSpecOptions(IResource resource, IProject project) {

		ArrayList<String> options = new ArrayList<String>();
		return options;
	}

	/**
	 * @param resource
	 * @param project
	 * @return
	 */
	public static ArrayList<String> getBuiltInOptions(IResource resource, IProject project) {

		ArrayList<String> options = new ArrayList<String>();

		// check if we have spec extras at all
		if (!(resource instanceof IProject)) return options;

		// skip make project or CDT-alien one
		if (!ProjectUtils.isCDTProject(project) || ProjectUtils.isMakeProject(project)) return options;

		// get a target tool to set options to
		ITool tool = getTargetTool(project);
		// With no target tool, no options are added.
		if(tool == null) return options;

		// HW codes are expected to be set by HW specification, so examine them now
		for(String extraName:builtInOptionExtraNames){

			IOption option = OptionHandlerUtils.findOption(tool, extraName);
			if(option != null){

				// Get the command for the option if possible
				String argument = option.getCommand();
				// Options with a null or empty command contribute nothing.
				if (argument != null && !argument.isEmpty()){
					options.add(argument);
				}
			}
		}
		return options;
	}

	/**
	 * Fetches the library scheme currently associated with a project
	 *
	 * @param project
	 *
	 * @return the library type used by the project, or null
	 */
	public static String getLibraryType(IProject project) {

		// Get project tool chain config and tools
		String libType = null;

		// Use CDT managed project utilities to check the details only if the project is one
		if(ProjectUtils.isCDTProject(project) && !ProjectUtils.isMakeProject(project)){
			// Reads the default configuration only.
			IManagedBuildInfo info = ManagedBuildManager.getBuildInfo(project);
			IConfiguration config = info.getDefaultConfiguration();
			ITool tool = config.getTargetTool();
			IOption option = null;

			if(tool != null){
				// Looks for a "libraries" option on the target tool first. Failing that, it uses
				// the first filtered tool that has a "header" option. If neither exists, the
				// result is null.
				option = OptionHandlerUtils.findOption(tool, "libraries");
				if(option == null){
					// Fall back to the first filtered tool with a header option
					for(ITool filteredTool:config.getFilteredTools()){
						tool = filteredTool;
						option = OptionHandlerUtils.findOption(tool, "header");
						if(option != null){
							break;
						}
					}
				}

				if(option != null){

					libType = OptionHandlerUtils.getLibtype(option);
				}
			}
		}

		// Project not managed or not supported project library mode
		return libType;
	}

	/**
	 * Returns the target tool of the project's default configuration.
	 */
	private static ITool getTargetTool(IProject project) {

		// Use CDT managed project utilities to check the details only if the project is one
		IManagedBuildInfo info = ManagedBuildManager.getBuildInfo(project);
		IConfiguration config = info.getDefaultConfiguration();
		return config.getTargetTool();
	}
}
