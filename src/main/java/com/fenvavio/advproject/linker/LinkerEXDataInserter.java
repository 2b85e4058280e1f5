package com.fenvavio.advproject.linker;

import com.fenvavio.config.database.partssupport.LinkerScriptUtils;

import java.io.InputStream;
import java.io.Writer;

/**
 * Insertable handler to add <exdata> information for exception handling.
 *
 */

public class LinkerEXDataInserter extends AbstractLinkerInserter {
	
	/**
	 * %1$s is the memory holding CODE and %2$s the alignment. __exidx_start and __exidx_end
	 * bracket the .ARM.exidx output.
	 */
	private final String exData[] = {
		"/*",
		" * for exception handling/unwind - some Newlib functions (in common",
		" * with C++ and STDC++) use this. ",
		" */",
		".ARM.extab : ALIGN(%2$s)",
		"{",
		"	*(.ARM.extab* .gnu.linkonce.armextab.*)",
		"} > %1$s",
		"__exidx_start = .;",
		"",
		".ARM.exidx : ALIGN(%2$s)",
		"{",
		"	*(.ARM.exidx* .gnu.linkonce.armexidx.*)",
		"} > %1$s",
		"__exidx_end = .;"
	};
	
	public LinkerEXDataInserter() {
		super("EXDATA");
	}

	@Override
	public void insert(Writer writer, LinkerScriptUtils util, String line) throws Exception {
		// Set the current prefix (used for comments)
		setPrefix(getWhitespace(line));

		// get the alignment this processor uses
		String alignment = util.getAlignment();
	  	// and the memory description that contains the "CODE"
		String code = util.getMacroValue("CODE");
		
	    try (InputStream is = getSectionDefinition(exData)) {
	      // The argument order, code then alignment, must match the template's %1$s and %2$s.
	      write(writer, is, code, alignment);
	    }

	}

}
