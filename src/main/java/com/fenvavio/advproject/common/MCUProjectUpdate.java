/*
 * Applies MCU settings to a managed build project by running an XML settings template through an
 * importer found in the extension registry. createProject picks the C or C++ creation template,
 * and updateProjectFromXML takes any file; both go through updateManagedProject. That method bumps
 * a call counter in the config data, skips Make projects unless a preference allows them, builds
 * the variable values (core name, Thumb flag, vendor, manage flag, linker script name) and hands
 * them with the template to the importer. It then clears the shared wizard session data and, when
 * a target configuration is given, stores the vendor package, memory configuration and flash
 * driver in it and saves it.
 */
package com.fenvavio.advproject.common;

import com.fenvavio.advproject.Activator;
import com.fenvavio.advproject.linker.CreateLinkerScript2;
import com.fenvavio.advproject.preferences.IAdvprojectConstants;
import com.fenvavio.config.database.TargetConfig;
import com.fenvavio.config.database.partssupport.PartSupportConfiguration;
import com.fenvavio.utils.general.ProjectUtils;
import com.fenvavio.utils.general.Utils;

import java.io.File;
import java.util.Properties;

import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;

public class MCUProjectUpdate {
	/**
	 * Created lazily by getDefault. The public constructor still lets callers make separate
	 * instances.
	 */
	private static MCUProjectUpdate instance = null;

	private final static String LINK = "link";
	private final static String MANAGE = "manage";
    private final static String THUMB = "thumb";
    private final static String VENDOR = "vendor";
	
	/**
	 * Plugin data file names of the XML settings templates, resolved by getSettingsFile.
	 */
	private final static String UPDATE4IMPORT_XML = "update4import_project.xml";
	private final static String CREATE_C_XML = "create_c_project.xml";
	private final static String CREATE_CPP_XML = "create_cpp_project.xml";

	/**
	 * Key of the counter that updateManagedProject increments in the caller's config data on every
	 * call.
	 */
	private final static String PROP_COUNT = "count"; 

	/**
	 * Retrieve the singleton instance
	 * 
	 * @return
	 */
	public static MCUProjectUpdate getDefault() {
		if (instance == null) {
			instance = new MCUProjectUpdate();
		}
		return instance;
	}

	/**
	 * Constructor
	 */
	public MCUProjectUpdate() {
		super();
	}

	/**
	 * Main IP project creation point
	 * @param project
	 * @param targetConfig
	 * @param configData
	 * @param progress
	 */
	public void createProject(IProject project, TargetConfig targetConfig, Properties configData, IProgressMonitor progress) {
		boolean cpp = ProjectUtils.isCppProject(project);
		File xmlSettings = getSettingsFile( cpp ? CREATE_CPP_XML : CREATE_C_XML );

		updateManagedProject(xmlSettings, project, targetConfig, configData, null, progress);
	}

	private String getChipname(Properties props) {
		return props.getProperty(CommonProjectUtils.sPROP_CHIPNAME);
	}

	private String getFlashDriver(Properties props) {
		return props.getProperty(CommonProjectUtils.sPROP_FLASH_DRIVER);

	}
	private String getGCCName(Properties props) {
		return props.getProperty(CommonProjectUtils.sPROP_GCC_NAME);

	}

	private IImportXML getImportXML() {
		IImportXML importer = null;
		IExtensionRegistry reg = Platform.getExtensionRegistry();
		// Every "importxml" element is instantiated in turn and the last one that loads wins. A
		// failed load is only traced, so the result is null when none loads.
		IConfigurationElement[] extensions = reg.getConfigurationElementsFor("com.fenvavio.advproject.importxml");
		for (IConfigurationElement element : extensions) {
			if("importxml".equals(element.getName())) {
				try {
					importer = (IImportXML) element.createExecutableExtension("class");
				}
				catch(CoreException e) {
					Activator.getDefault().trace(e);
				}
			}
		}
		return importer;
	}

	private boolean getLinkerScriptFlag(Properties configData) {
		String flag = configData.getProperty(CommonProjectUtils.sPROP_LINKER_SCRIPT);
		// parseBoolean gives false for a missing value or any value other than "true", ignoring
		// case.
		return (Boolean.parseBoolean(flag));
	}

	private String getMemoryConfig(Properties props) {
		return props.getProperty(CommonProjectUtils.sPROP_MEMORY_CONFIG);
	}

	private File getSettingsFile(String settingsFile){
		return Activator.getDefault().getPluginDataFile(settingsFile);
	}

	public File getUpdate4ImportSettings(IProject project, IProgressMonitor progress) {
		// Only executable or library projects get the import-update template; other projects give
		// null.
		boolean exe = ProjectUtils.isExecutableProject(project);
		boolean lib = ProjectUtils.isLibraryProject(project);
		
		if ( !exe && !lib ) {
			return null;
		}
		return getSettingsFile(UPDATE4IMPORT_XML);
	}

	
	private Properties getVarValues(IProject proj, Properties configData, IProgressMonitor progress) {
		Properties varValues = new Properties();
		
		String gccname = getGCCName(configData);
		// The core name and its Thumb flag are set only when the config data names a core. The
		// manage flag is always set, and it is "false" when the linker script key is absent.
		if (gccname != null) {
    		varValues.setProperty(CommonProjectUtils.sPROP_GCC_NAME, gccname);
    		boolean isThumbOnly = CommonProjectUtils.isThumbOnly(gccname);
    		varValues.setProperty(THUMB, Boolean.toString(isThumbOnly));
    	}
		
		String vendor = getVendor(configData);
    	if (vendor != null) {
    		varValues.setProperty(VENDOR, vendor);
    	}
    	
		boolean linkerscript = getLinkerScriptFlag(configData);
		varValues.setProperty(MANAGE, Boolean.toString(linkerscript));
		
		return varValues;
	}

	private String getVendor(Properties props) {
		return props.getProperty(CommonProjectUtils.sPROP_VENDOR);
	}

	private void updateManagedProject(File xmlSettings, IProject project, TargetConfig targetConfig, Properties configData, ICProjectDescription cachedProjectDescription, IProgressMonitor progress) {
		
		boolean isDebug = Utils.isSpecialDebugMode();

		// We treat a missing 'count' property as zero
		String count = configData.getProperty(PROP_COUNT);
		// Example: no count gives "1", and a count of "1" gives "2". A non-numeric count throws
		// NumberFormatException before any settings change.
		if (count == null) {
			count = Integer.valueOf(0).toString();
		}
		int icount = Integer.parseInt(count);
		count = Integer.toString(icount+1);
		configData.setProperty(PROP_COUNT, count);
		
		if (isDebug) {
			if (targetConfig == null) {
				Activator.getDefault().log("***TargetConfig is null", null);
			} else {
				Activator.getDefault().log("***TargetConfig is:" + targetConfig.toString(), null);
			}
		}

		// Stop changing the build settings of Make projects, unless the preference allows it
		boolean allowMakefileMCUSettings = Activator.getDefault().getPreferenceStore().getBoolean(IAdvprojectConstants.P_ALLOW_MAKEFILE_MCU_SETTINGS);
		// This return comes after the count update, so a skipped Make project still bumps the
		// counter.
		if (  (allowMakefileMCUSettings == false)   && ProjectUtils.isMakeProject(project)) {
			if (isDebug) {
				Activator.getDefault().log("***isMakeProject", null);
			}

			return;
		}

		Properties varValues = getVarValues(project, configData, progress);
		if (isDebug) {
			Activator.getDefault().log("***varValues:" + varValues.toString(), null);
		}
		boolean linkerscript = getLinkerScriptFlag(configData);
		// The script name is built with the unexpanded "${internal_configuration}" reference as
		// its configuration part.
		if (linkerscript) {
			varValues.setProperty(LINK, CreateLinkerScript2.buildScriptName(project, String.format("${%s}", "internal_configuration")));
		}
		
		IImportXML importer = getImportXML();
		// init must come before configureProjectSettings. The finally block makes dispose run even
		// when applying the settings fails, and that failure is only logged.
		importer.init(project.getName());
		if (isDebug) {
			Activator.getDefault().log("***xmlSettings:" + xmlSettings.getAbsolutePath(), null);
		}

		try {
			importer.configureProjectSettings(xmlSettings, varValues, progress);
			if (isDebug) {
				Activator.getDefault().log("***configureProjectSettings:", null);
			}

		} catch (Exception e) {
			Activator.getDefault().log(e);
		}
		finally {
			importer.dispose();
		}

		// Clears the wizard data shared through CommonProjectUtils, so later getProperty calls see
		// none and fall back to the vendor preference for the vendor key.
		CommonProjectUtils.setData(null);

		// The target settings come from the same config data. The vendor package is looked up by
		// vendor, chip and project, and a missing memory configuration keeps the current one, but
		// the flash driver is set even when null. The save passes the cached description, which
		// both callers give as null.
		if(targetConfig != null) {
			String chipName = getChipname(configData);
			String vendor = getVendor(configData);
			targetConfig.setVendorPackage(PartSupportConfiguration.getInstance().findChipVendor(vendor,chipName,project));
			String memoryConfig = getMemoryConfig(configData);
			if (memoryConfig != null) {
				targetConfig.setMemoryConfig(memoryConfig);
			}
			String flashDriver = getFlashDriver(configData);
			targetConfig.setFlashDriver(flashDriver);
	    targetConfig.save(cachedProjectDescription, null);


			if (isDebug) {
				Activator.getDefault().log("***targetConfig Saved:" + targetConfig.toString(), null);
			}
		}
	}

	// Update the project from the given XML settings file
	public void updateProjectFromXML(IProject project, File xml) throws Exception {
		// Passes an empty Properties, so no core, vendor or linker script variables are set, and
		// with a null target configuration nothing is saved.
		updateManagedProject(xml, project, null, new Properties(), null, new NullProgressMonitor());
	}
}
