package com.fenvavio.advproject.linker;

import com.fenvavio.config.database.partssupport.LinkerScriptUtils;

import java.io.InputStream;
import java.io.Writer;

/**
 * Insertable handler to add Code Read Protection (CRP) data if enabled for the given chip.
 *
 */
public class LinkerCRPInserter extends AbstractLinkerInserter {

	/**
	 * %1$s is the CRP address. If no .crp input is kept, start and end coincide and the ASSERT
	 * fails the link.
	 */
	private final String[] crpData = {
			"/* Code Read Protection data */",
			". = %1$s ;",
			"PROVIDE(__CRP_WORD_START__ = .) ;",
			"KEEP(*(.crp))",
			"PROVIDE(__CRP_WORD_END__ = .) ;",
			"ASSERT(!(__CRP_WORD_START__ == __CRP_WORD_END__), \"Linker CRP Enabled, but no CRP_WORD provided within application\");",
			"/* End of Code Read Protection */",
			""
	};
	
	public LinkerCRPInserter(){
		super("CRP");
	}
	
	@Override
	public void insert(Writer writer, LinkerScriptUtils util, String line) throws Exception {
		// Set the current prefix (used for comments)
		setPrefix(getWhitespace(line));
		
		String crpAddress = util.getMacroValue("CRP_ADDRESS");
		// Without a CRP_ADDRESS macro the whole block is omitted.
		if (crpAddress != null) {
	        try (InputStream is = getSectionDefinition(crpData)) {
	          write(writer, is, crpAddress);
	        }
		}
	}
}
