/*
 * Writes one NOLOAD .noinit_<alias> section for each RAM memory except the first in list order.
 * Each section collects .noinit.$<alias>* and .noinit.$<name>* input sections and is aligned at
 * its end.
 */
package com.fenvavio.advproject.linker;

import com.fenvavio.config.database.ConfigMemory;
import com.fenvavio.config.database.partssupport.LinkerScriptUtils;

import java.io.InputStream;
import java.io.Writer;

public class LinkerNoinitSectionInserter extends AbstractLinkerInserter
{
    /**
     * NOLOAD reserves space in the region without giving the section a load image.
     */
    private static final String noinitSection[] = new String[]{
        "/* NOINIT section for %2$s */",
        ".noinit_%1$s (NOLOAD) : ALIGN(%3$s)",
        "{",
        "\t*(.noinit.$%1$s*)",
        "\t*(.noinit.$%2$s*)",
        "   . = ALIGN(%3$s) ;",
        "} > %2$s "
    };

	public LinkerNoinitSectionInserter()
	{
	      super( "NOINIT_SECTION"); //$NON-NLS-1$
	}

	@Override
	public void insert(Writer writer, LinkerScriptUtils utils, String line) throws Exception
	{
	    // preserve white space
	    setPrefix( getWhitespace(line));

	    String alignment = utils.getAlignment();

		// the first RAM memory gets no NOINIT section
		boolean ignoreFirst = true;
		for (ConfigMemory cm : utils.getConfigMemory()) {
		    if (cm.isRAM()) {
		        // With RAM memories A, B and C in that order, sections are written for B and C
		        // only, and A is left to the main data section.
		        if (ignoreFirst) {
		            ignoreFirst = false;
		        } else {
		            try (InputStream inputStream = getSectionDefinition(noinitSection)) {
		                write(writer, inputStream, utils, cm.getAlias(), cm.getName(), alignment);
		            }
		        }
		    }
		}
	}

}
