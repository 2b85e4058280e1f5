/*
 * Holds the string keys shared across the plugin: preference-store keys, keys of the wizard page's
 * property table, and identifier strings. Preference values are saved under these keys, so
 * renaming a key such as P_DEPENDENCIES_FIX leaves values stored under the old spelling unread.
 */
package com.fenvavio.advproject.preferences;

/**
 * Constant definitions for plug-in preferences
 */
public interface IAdvprojectConstants {
	public static final String TEMP_ALLOW_CONFIG_EDITING = "CRT_ALLOW_CONFIG_EDITING"; //$NON-NLS-1$
	/**
	 * ConfigPage uses this as its page ID, and ConfigPageOp uses it to look up the page data and
	 * the properties registered under it.
	 */
	public static final String CONFIG_PAGE_ID = "com.fenvavio.advproject.mbswizard.ConfigPage"; //$NON-NLS-1$
	/**
	 * PreferenceInitializer defaults this to true, and ConfigPage reads it as a string through
	 * parseBoolean.
	 */
	public static final String P_CREATE_LINKER_SCRIPT = "createlinkerscript"; //$NON-NLS-1$
	public static final String P_EMULATOR_NAME = "emulator"; //$NON-NLS-1$
	/**
	 * Key inside the wizard Properties table that holds the processor GCC name; it is not a
	 * preference key.
	 */
	public static final String P_GCC_NAME = "gccname"; //$NON-NLS-1$
	public static final String P_LIBRARY = "library"; //$NON-NLS-1$
	public static final String P_LINKER_SCRIPT = "linker_script"; //$NON-NLS-1$
	/**
	 * Keys under which ConfigPage registers its Properties table and TargetConfig with
	 * MBSCustomPageManager. ConfigPageOp casts the fetched values back to those types.
	 */
	public static final String P_PROPERTIES = "properties"; //$NON-NLS-1$
	public static final String P_TARGET_CONFIG = "targetConfig"; //$NON-NLS-1$
	public static final String SCRIPT_PATH = "../"; //$NON-NLS-1$

	public static final String TEMP_ADD_PATHS = "tempaddpaths"; //$NON-NLS-1$

	public static final String ID_C_MANAGE = "com.fenvavio.advproject.link.manage"; //$NON-NLS-1$
	public static final String ID_CPP_MANAGE = "com.fenvavio.advproject.link.cpp.manage"; //$NON-NLS-1$
	public static final String ID_C_TORAM = "com.fenvavio.advproject.link.toram"; //$NON-NLS-1$
	public static final String ID_CPP_TORAM = "com.fenvavio.advproject.link.cpp.toram"; //$NON-NLS-1$
	public static final String ID_C_CRP_ENABLE = "com.fenvavio.advproject.link.crpenable"; //$NON-NLS-1$
	public static final String ID_CPP_CRP_ENABLE = "com.fenvavio.advproject.link.cpp.crpenable"; //$NON-NLS-1$
	public static final String ID_C_FLASH_CONFIG_ENABLE = "com.fenvavio.advproject.link.flashconfigenable"; //$NON-NLS-1$
	public static final String ID_CPP_FLASH_CONFIG_ENABLE = "com.fenvavio.advproject.link.cpp.flashconfigenable"; //$NON-NLS-1$
	public static final String P_LINKSCRIPT_DIR = "linkscriptdir"; //$NON-NLS-1$

	public static final String LINK_TEMPLATE_NAME = "link_template.ld"; //$NON-NLS-1$
	public static final String NEW_LINK_TEMPLATE_NAME = "linkscript.ldt"; //$NON-NLS-1$
	public static final String P_ADD_CHIP_DESCRIPTIONS = "addchipdescriptions"; //$NON-NLS-1$
	public static final String P_MULTICORE_SLAVE_TEMPLATE = "multicoreslavetemplate"; //$NON-NLS-1$
	public static final String P_DEPENDENCIES_FIX = "dependeciesfix"; //$NON-NLS-1$
	public static final String P_GENERATE_FREEMARKER_SCRIPTS = "generateNewScripts"; //$NON-NLS-1$
	public static final String P_COMPARE_FREEMARKER_SCRIPTS = "compareFreemarkerScripts"; //$NON-NLS-1$
	public static final String P_LIST_VAR_VALUES = "listVars"; //$NON-NLS-1$
	public static final String P_UPDATE_ARTIFACT_MOD_TIME = "updateArtifactModTime"; //$NON-NLS-1$
	public static final String P_ALLOW_MAKEFILE_MCU_SETTINGS = "allowMakeMcuSettings"; //$NON-NLS-1$
	/**
	 * The second preference page edits this as a boolean and also gives it a tooltip.
	 */
	public static final String P_DONT_SHOW_FREESTANDING_INFO = "dontShowFreestandingInfoInWorkspace"; //$NON-NLS-1$

}
