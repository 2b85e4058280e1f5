/*
 * Static helpers shared by the project wizards and commands. They look up build options in a
 * project's managed configuration, answer questions about cores from CortexDatabase, work out
 * whether a project is a TrustZone secure or non-secure build, and keep the wizard's session data.
 * That session data is one static Object set by setData and read by getProperty, which only looks
 * up keys when the data is a Properties. Because the state is shared by all callers, values from
 * one wizard run stay until setData replaces them.
 */
package com.fenvavio.advproject.common;

import com.fenvavio.advproject.custom.optionhandlers.OptionHandler;
import com.fenvavio.config.database.TargetConfig;
import com.fenvavio.utils.general.BuildUtils;
import com.fenvavio.utils.general.ProjectUtils;
import com.fenvavio.utils.general.Reporter;
import com.nxp.mcuxpresso.core.datamodels.interfaces.ISDKProjectHandler;
import com.nxp.mcuxpresso.core.models.cortex.CortexDatabase;
import com.nxp.mcuxpresso.core.models.cortex.ICortex;

import java.util.ArrayList;
import java.util.Optional;
import java.util.Properties;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

public class CommonProjectUtils {
	// Option names we check for or use
	private static final String GCC_LIBRARY_OPTION_ID = "com.fenvavio.advproject.link.gcc.hdrlib";
	private static final String CPP_LIBRARY_OPTION_ID = "com.fenvavio.advproject.link.cpp.hdrlib";

	private static final String DOT = ".";
	/**
	 * Substring that marks a project type id as a library. isLibProject tests it with contains, so
	 * it may appear anywhere in the id.
	 */
	private static final String LIB_TYPE_ENDING = ".lib";

	// Session data from the new project page
	private static Object data;

	public static final String sPROJECT_NAME = "project";
	// Property names include: chip, gccname, and vendor
	public static final String sPROP_CHIPNAME = "chip";
	public static final String sPROP_GCC_NAME = "gccname";

	/**
	 * Further session keys. Of all keys, only sPROP_VENDOR has a fallback in getProperty when no
	 * session data is set.
	 */
	public static final String sPROP_VENDOR = "vendor";
	public static final String sPROP_LINKER_SCRIPT = "linkerscript";
	public static final String sPROP_MEMORY_CONFIG = "memoryConfig";
	public static final String sPROP_FLASH_DRIVER = "flashdriver";
	public static final String sPROP_LIBRARY_PROJECT = "isLibProject";

	/**
	 * Walk the project options and find the option with the specified id.
	 * @param project
	 * @param id
	 * @return
	 */
	private static IOption findOptionById(IProject project, String id) {
		// Reads the read-only description and searches only the default setting configuration. The
		// first tool holding an option with this exact id wins, and null means no description, no
		// managed configuration or no match.
		ICProjectDescription projectDesc = CoreModel.getDefault().getProjectDescription(project, false);
		if (projectDesc == null) {
			return null;
        }
		IConfiguration cfg = ManagedBuildManager.getConfigurationForDescription(projectDesc.getDefaultSettingConfiguration());
		if (cfg == null) {
			return null;
        }
		for (ITool tool : cfg.getTools()) {
			IOption option = tool.getOptionById(id);
			if (option != null) {
				return option;
			}
		}
		return null;
	}

	/**
	 * Get the data back from the MCU pages during the create project wizard
	 * @return
	 */
	public static Object getData() {
		return data;
	}

	public static String getDefaultLibraryName(IProject project, boolean isCppProject) {
		// Example: for a C++ project the C++ option id is searched. A non-string option gives
		// null, and an unset value falls back to the option's default value.
		String id = GCC_LIBRARY_OPTION_ID;
		if (isCppProject)
			id = CPP_LIBRARY_OPTION_ID;
		
		try {
			IOption option = findOptionById(project, id);
			if (option == null)
				return null;
			if (option.getValueType() != IOption.STRING )
				return null;
			String defId = ((String)option.getValue());
			if (defId == null)
				defId = (String)option.getDefaultValue();
			return defId;
		} catch (BuildException e) {
			return null;
		}
	}

	public static boolean getManagedFlag(IProject project) {
		boolean managed = false;
		// Collects every option whose base id matches "manage" (see getOptions) and ORs their
		// boolean values, so one true option makes the project managed. Non-boolean options and
		// read failures are skipped, and no options at all give false.
		IOption[] options = getOptions(project, "manage");
		for (IOption option : options) {
			try {
				if (option.getValueType() == IOption.BOOLEAN )
					managed |= option.getBooleanValue();
			}
			catch (BuildException e) {
				continue;
			}
		}
		return managed;
	}

	private static IOption[] getOptions(IProject project, String idpart) {
		ArrayList<IOption> optionlist = new ArrayList<IOption>();

		IConfiguration configuration = ManagedBuildManager.getSelectedConfiguration(project);
		// With no selected configuration, the active configuration is looked up by id among the
		// managed project's configurations; a project without build info gives no options.
		if (configuration == null && ManagedBuildManager.getBuildInfo(project) != null) {
			ICProjectDescription des = CoreModel.getDefault().getProjectDescription(project, false);
			ICConfigurationDescription cfgDes = des.getActiveConfiguration();
			String active = cfgDes.getId();
			IManagedBuildInfo buildinfo = ManagedBuildManager.getBuildInfo(project);
			IManagedProject managedproject = buildinfo.getManagedProject();
			for (IConfiguration config : managedproject.getConfigurations()) {
				if (config.getId().equals(active)) {
					configuration = config;
					break;
				}
			}
		}
		if (configuration != null) {
			// An id matches when it ends with idpart or holds it as a dot-separated segment. For
			// "manage", both "x.manage" and "x.manage.y" match, and so does "xmanage", since
			// endsWith ignores dots.
			String idpartWithDots = "."+idpart+".";
			// Only the configuration's filtered tools are searched, unlike findOptionById, which
			// walks getTools.
			for (ITool tool : configuration.getFilteredTools()) {
				for (IOption option : tool.getOptions()) {
					String id = option.getBaseId();
					if (id.endsWith(idpart) || id.contains(idpartWithDots))
						optionlist.add(option);
				}
			}
		}
		return optionlist.toArray(new IOption[optionlist.size()]);
	}

	public static String getProperty(String key) {
		String value=null;
		// Only Properties session data answers arbitrary keys. With no session data, the vendor
		// key falls back to the vendor preference and every other key gives null. Any other data
		// type gives null for all keys.
		if (data instanceof Properties) {
			Properties props = (Properties) data;
			value = props.getProperty(key);
		}
		else if ((data==null) && (key.equals(sPROP_VENDOR) )) {
			value = TargetConfig.getVendorPref();
		}
		return value;
	}

	public static boolean isLibProject(String id) {
		if (id != null) {
			// Example: an id containing ".lib", such as "x.projecttype.lib", counts as a library,
			// while null counts as an executable.
			return id.contains(LIB_TYPE_ENDING);
        }
		return false; // Default to exe
	}

	public static boolean isThumbOnly(String arch) {
		try {
			// Returns the Thumb flag of the core looked up for arch. Any failure, such as an
			// unknown arch, is logged and reported as false.
			ICortex cortex = CortexDatabase.getInstance().getCortex(arch);
			if (!cortex.hasThumb()) {
				return false;
			}
			return true;
		} catch(Exception e) {
			Reporter.log(e);
			return false;
		}
	}

	public static boolean isVFPSupported(String arch) {
		try {
			// Reports the core's FPU flag. Lookup failures are logged and count as no FPU.
			return CortexDatabase.getInstance().getCortex(arch).hasFPU();
		} catch(Exception e) {
			Reporter.log(e);
			return false;
		}
	}

	/**
	 * Save the data from the MCU pages during the create project wizard
	 * @param data
	 */
	public static void setData(Object data) {
		CommonProjectUtils.data = data;
	}

	// Return null, but not an exception
	public static ISDKProjectHandler.SecureProjectType getSecureProjectType(IProject project) {

		// Base build configuration
		IConfiguration buildConfig = Optional.ofNullable(project).map(x -> ManagedBuildManager.getBuildInfo(x))
				.map(x -> x.getConfigurationName()).map(x -> BuildUtils.getBuildConfiguration(project, x))
				.orElse(null);
		if (buildConfig == null) {
			return null;
		}

		try {
			ITool holder = ProjectUtils.getLinker(buildConfig, project);
			if ((buildConfig == null) || (holder == null)) {
				return null;
			}

			// Do we support trustzone?
			IOption archOption = OptionHandler.findArchOption(holder);
			boolean trustZone = OptionHandler.isSecureSupported(archOption);
			boolean secure = OptionHandler.isSecure(holder);
			boolean nonSecure = OptionHandler.isNonSecure(holder);
			if (trustZone) {
				if (secure) {
					return ISDKProjectHandler.SecureProjectType.SECURE;
				} else if (nonSecure) {
					return ISDKProjectHandler.SecureProjectType.NON_SECURE;
				} else {
					return ISDKProjectHandler.SecureProjectType.NONE;
				}
			} else {
				return ISDKProjectHandler.SecureProjectType.NONE;
			}
		} catch (CoreException e) {
			Reporter.log(e);
			return null;
		}
	}
}
