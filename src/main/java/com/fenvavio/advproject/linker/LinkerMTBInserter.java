package com.fenvavio.advproject.linker;

import com.fenvavio.config.database.partssupport.LinkerScriptUtils;

import java.io.InputStream;
import java.io.Writer;

/**
 * Insertable handler to add the default MTB buffer section if MTB is supported.
 *
 */
public class LinkerMTBInserter extends AbstractLinkerInserter {

	/**
	 * %1$s is the memory holding DATA. NOLOAD reserves the buffer without loading its contents
	 * from the image.
	 */
	private static final String mtbSection[] =
	{
	    "/* Default MTB section */",
	    ".mtb_buffer_default (NOLOAD) :",
	    "{",
	    "   KEEP(*(.mtb*))",
	    "} > %1$s "
	};
	
	public LinkerMTBInserter() {
		super("MTB_DEFAULT_SECTION");
	}
	
	@Override
	public void insert(Writer writer, LinkerScriptUtils util, String line) throws Exception {
		  
		// A missing mtb_supported macro counts as false. In that case nothing is written and the
		// prefix stays unchanged.
		boolean mtb_supported = Boolean.parseBoolean(util.getMacroValue("mtb_supported", "false")); 
  	  	if (mtb_supported) {
  			// Set the current prefix (used for comments)
  			setPrefix(getWhitespace(line));

  	  	  	// get the memory holding the data
  	  		String data = util.getMacroValue("DATA");
  	
  	  		// default the MTB section
		    try (InputStream is = getSectionDefinition(mtbSection)) {
     	        write(writer, is, data);
        	}
  	  	}
	}
}
