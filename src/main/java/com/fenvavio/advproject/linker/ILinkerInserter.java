package com.fenvavio.advproject.linker;

import com.fenvavio.config.database.ConfigMemory;

import java.io.Writer;
import java.util.Properties;

/**
 * Implementations write generated linker text to the given Writer. The VAR_ constants are key
 * names in the Properties passed to insert.
 */
public interface ILinkerInserter	{
	/**
	 * Name of the folder within a template containing template descriptions for linker fragments
	 */
	public static final String TEMPLATE_HOME = "linker";
	/**
	 * LinkMemoryTemplate reads this key to pick the memory regions that match the chip. If the key
	 * is absent, null is passed on to the match check.
	 */
	public static final String VAR_CHIPNAME = "chipname";
	/**
	 * This must stay equal to the private date key in LinkMemoryTemplate, which sets it to the
	 * current time.
	 */
	public static final String VAR_DATE = "date";
	public static final String VAR_MEMORY = "memory";
	public static final String VAR_HEADER_CREATE = "headercreate";
	
	/**
	 * Base path used for includes
	 */
	public static final String VAR_INCLUDE_BASE = "includebase";
	/**
	 * This variable pulled out of the template base name
	 * Only used for informational purposes in output file
	 */
	public static final String VAR_INCLUDE_BASENAME = "basename";
	
	/**
	 * Base path of include list directory
	 */
	public static final String VAR_INCLIST_BASE = "inclistbase";
	
	/**
	 * Used in include lists and parsed out of the template base name
	 */
	public static final String VAR_INCLIST_BASENAME = "inclistbasename";
	
	/**
	 * This variable contains the prefix for include list directory names
	 * based on the library type (semihosted or standard C lib)
	 */
	public static final String VAR_INCLIST_PREFIX = "inclistprefix";
	
	public static final String VAR_INCLUDE = "include";
	public static final String VAR_INCLUDES = "includes";
	/**
	 * Library type
	 */
	public static final String VAR_LIBTYPE = "libtype";
	
	/**
	 * Used in linker script templates (*.mem)
	 */
	public static final String VAR_STACK_OFFSET = "STACK_OFFSET";
	
	/**
	 * User definable (via properties) names of the code region. Should default to FLASH or RAM resp.
	 */
	public static final String VAR_CODE_SECTION = "CODE";
	
	/**
	 * User definable (via properties) names of the data region. Should default to RAM.
	 */
	public static final String VAR_DATA_SECTION = "DATA";
	
	/**
	 * Value of CRP used
	 */
	public static final String VAR_CRP_ADDRESS = "CRP_ADDRESS";
	
	public static final String VAR_SCRIPT = "script";
	/**
	 * This must stay equal to the private version key in LinkMemoryTemplate, which sets it from
	 * the tool version string.
	 */
	public static final String VAR_VERSION = "version";
	
	// variables used in scripts
	public static final String VAR_START_SYMBOL = "start_symbol";
	public static final String VAR_HEAP_SYMBOL = "heap_symbol";
	/**
	 * Generate the data based on the memory constraints provided. Data may be
	 * inserted to either a string or an output stream depending on the subtype
	 * 
	 * @param target
	 *            Compiler options
	 * @param templateName
	 *            Name of input template
	 * @param params
	 *            Parameters known about the configuration
	 * @param mem
	 *            Memory mappings
	 * @param isStream
	 *            Determines the type of inserter
	 */
	public void insert(Writer target, String templateName, Properties params, ConfigMemory[] mem, boolean isStream) throws Exception;
	
	public String getName();
}
