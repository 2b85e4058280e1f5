package com.fenvavio.advproject.linker;

import com.fenvavio.config.database.ConfigMemory;
import com.fenvavio.config.database.partssupport.LinkerBuildMacros;
import com.fenvavio.config.database.partssupport.LinkerScriptUtils;
import com.fenvavio.config.info.IMulticoreInfo;
import com.fenvavio.config.info.MulticoreSlavesInfo;
import com.fenvavio.config.info.MulticoreUtils;

import java.io.InputStream;
import java.io.Writer;

/**
 * Insertable handler to add <DATA> section definition for each RAM memory after the first one
 * 
 *
 */

public class LinkerDataSectionInserter extends AbstractLinkerInserter implements AbstractLinkerInserter.IInserterCallback
{
	/**
	 * Placeholder line in the section template. processLine replaces it with the IOH input rule
	 * for the matching memory and returns null for the others.
	 */
	private static final String INSERT_IOH_HERE = "$$$IOH$$$";
	
	/**
	 * processLine reads this during write, so it must be set before each section is written.
	 */
	private ConfigMemory fCurrentMemory;
	
	public LinkerDataSectionInserter() {
		super("DATA_SECTION");
	}

	

	/**
	 * @return the current memory
	 */
	public ConfigMemory getCurrentMemory() {
		return fCurrentMemory;
	}

	/**
	 * Get the name of the memory to contains IO Handlers
	 * @param params
	 */
	protected String getIOHMemoryName(LinkerBuildMacros params){
		// Null when the iohMemory property is absent, and then no memory receives the IOH rule.
		return params.getBuildMacroProperties().getProperty("iohMemory");
	}

	/**
	 * Get the flag signaling if mtb memory is supported
	 * @param params
	 * @return true if mtb memory is supported
	 */
	protected boolean getMtbSupported(LinkerBuildMacros params) {
		// A missing property, or any value other than "true" in any case, gives false.
		return Boolean.parseBoolean(params.getBuildMacroProperties().getProperty("mtb_supported","false"));
	}

	
	@Override
	public void insert(Writer writer, LinkerScriptUtils util, String line) throws Exception 
	{
		// Set the current prefix (used for comments)
		setPrefix(getWhitespace(line));

	  	// get the build macros
		LinkerBuildMacros params = util.getMacros();
	
	  	ConfigMemory [] cfgMems = util.getConfigMemory();
	  	 
	  	// check if the mtb support needs to be output
	  	boolean mtb_supported = getMtbSupported(params);
	  	
	  	boolean ignoreFirst = true;
	  	
	  	// Stays empty when there is no multicore info, so no memory is treated as a slave.
	  	MulticoreSlavesInfo[] slavesInfo = new MulticoreSlavesInfo[0];
	  	IMulticoreInfo multicoreInfo = util.getMulticoreInfo();
	  	if (multicoreInfo != null) {
	  		slavesInfo = multicoreInfo.getSlavesInfo();
	  	}
	  	
	  	// Local properties are cleared and the current memory is set for every memory, including
	  	// non-RAM ones, so values from the previous memory never reach this template.
	  	for (ConfigMemory cm:cfgMems) {
	  		// reset the local properties.
	  		util.clearLocalProperties();
	  		
	  		// set this as the current memory so we can check for handlers and memory builders
	  		setCurrentMemory(cm);
	  		
	  		// see if it's a "slave"
	  		MulticoreSlavesInfo slaveInfo = MulticoreUtils.getSlaveInfo(cm, slavesInfo);
	  		// Both stay null for memories that are not slaves.
	  		String slaveTextSectionName = null;
	  		String slaveName = null;
	  		if (slaveInfo != null) {
	  			slaveTextSectionName = MulticoreUtils.getSlaveTextSectionName(slaveInfo);
	  			slaveName = slaveInfo.getName();
	  		}
		  	  	
		    // skip none ram memory
		    if (cm.isRAM() ) {
		      // ignore first ram
		      if (!ignoreFirst) {
		    	// Add the memory information
		  	    util.addLocalProperty("memory_alias", cm.getAlias());
		  	    util.addLocalProperty("memory_name",  cm.getName());
		  	    util.addLocalProperty("slave_text_section", slaveTextSectionName);
		  	    util.addLocalProperty("slave_text_section_normalized", MulticoreUtils.normalize(slaveTextSectionName));
		  	    util.addLocalProperty("slave_name", slaveName);
		  	    // Fixed symbol names handed to the template, the same for every memory.
		  	    util.addLocalProperty("slave_data_start", "__start_data");
		  	    util.addLocalProperty("slave_data_end", "__end_data");
		  	    

		  	    // The MTB section is written before this memory's data section.
		  	    if (mtb_supported) {
			  	    try (InputStream is = getSectionDefinition("mtb")) {
			  	       write(writer, this, is, util);
				    }
		  	    }

		  	    // Slave memories use the "slave" template, and all other memories pass null.
		  	    try (InputStream is = getSectionDefinition(slaveName == null ? null : "slave")) {
		  	      write(writer, this, is, util);
			    }
		  	    
		      }
		      // Cleared after the first RAM memory, so only later RAM memories get sections.
		      ignoreFirst = false;
		    }
	  	}

	}

	@Override
	public String processLine(String text, LinkerScriptUtils util) {
		// check for special text to be replaced.
		if (INSERT_IOH_HERE.equals(text)) {
			// get the build macros
			LinkerBuildMacros params = util.getMacros();
			String iohMem =  getIOHMemoryName(params);
			
			// see if the current memory builder for data contains ioh or not
			if (iohMem != null &&
				(iohMem.equalsIgnoreCase(getCurrentMemory().getName()) || iohMem.equalsIgnoreCase(getCurrentMemory().getAlias())) ) {
				return "    *(.ioh_*) /* IOHandler code */";
			}
			return null;
		}
		// All other lines pass through unchanged.
		return text;
	}



	/**
	 * @param fCurrentMemory the fCurrentMemory to set
	 */
	public void setCurrentMemory(ConfigMemory fCurrentMemory) {
		this.fCurrentMemory = fCurrentMemory;
	}
	
}
