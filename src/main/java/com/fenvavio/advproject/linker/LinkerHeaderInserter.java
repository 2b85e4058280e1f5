package com.fenvavio.advproject.linker;

import com.fenvavio.config.database.partssupport.LinkerScriptUtils;
import com.fenvavio.utils.config.ProductConfiguration;

import java.io.InputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Insertable handler to add a common header to provide details about who created the script. 
 *
 */
public class LinkerHeaderInserter extends AbstractLinkerInserter {

	private final String headerDefinition[] = {
		"/*",
		" * GENERATED FILE - DO NOT EDIT",
		" * Copyright 2008-2013 Example Tools Ltd,",
		" * Copyright 2013-${year} Example Corp",
		" * SPDX-License-Identifier: BSD-3-Clause",
		" * Generated linker script file for %2$s",
		" * Created from %3$s (%6$s)",
		" * By %4$s on %5$s",
		" */",
		""
	};


	public LinkerHeaderInserter() {
		super("HEADER");
	}

	
	@Override
	public void insert(Writer writer, LinkerScriptUtils util, String line) throws Exception {
	    // Set the current prefix (used for comments)
	    setPrefix(getWhitespace(line));
	    
	    try (InputStream is = getSectionDefinition(headerDefinition)) {
	      write(writer, is, util,
	        Calendar.getInstance().get(Calendar.YEAR),
	        util.getMacroValue("chipName"),
	        util.getMacroValue("headercreate"),
	        util.getMacroValue("version"),
	        util.getMacroValue("date"),
	        ProductConfiguration.getVersionString()
	      );
	    }
	    
	    // check if the build macros should be displayed
	    final boolean displayMacros = System.getenv("CRT_LINK_MACROS") != null;
	    
	    // output the build script values before the memory definitions
	    if (displayMacros) {
		    Properties params = util.getMacros().getBuildMacroProperties();
		    ArrayList<String> macroNames = new ArrayList<String>();
		    Enumeration<?> elements = params.propertyNames();
		    while(elements.hasMoreElements()) {
		    	String key = (String)elements.nextElement();
		    	macroNames.add(key);
		    }
		    String[] macros = macroNames.toArray(new String[macroNames.size()]);
		    Arrays.sort(macros);
		    
		    write(writer, String.format("/* Constant built-in macros:"));
		    for (String key:macros) {
		        String value = params.getProperty(key);
		        write(writer, String.format(" * ${%s} = %s ", key, value));
		    }
		    write(writer, String.format(" */"));
	    }
	}	

}
