/*
 * Writes the read-only data input patterns (.rodata and .constdata, with their subsections),
 * followed by an alignment to utils.getAlignment(). The output is indented with the marker line's
 * leading whitespace.
 */
package com.fenvavio.advproject.linker;

import com.fenvavio.config.database.partssupport.LinkerScriptUtils;

import java.io.InputStream;
import java.io.Writer;

public class LinkerRODataInserter extends AbstractLinkerInserter
{
	private final String[] roData = new String[]{
			"*(.rodata .rodata.* .constdata .constdata.*)",
			". = ALIGN(%1$s);"
	};

    public LinkerRODataInserter()
    {
        super( "RODATA"); //$NON-NLS-1$
    }


    @Override
	public void insert(Writer writer, LinkerScriptUtils utils, String line) throws Exception
    {
        // preserve white space
        setPrefix( getWhitespace(line));

		String alignment = utils.getAlignment();
		try (InputStream inputStream = getSectionDefinition(roData)) {
			// The single alignment argument fills %1$s in the ALIGN line.
			write(writer, inputStream, alignment);
		}
    }
}
