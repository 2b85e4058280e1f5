/*
 * Copies a template line to the output after substituting build macro variables, and ends it with
 * the line separator.
 */
package com.fenvavio.advproject.linker;

import com.fenvavio.config.database.partssupport.LinkerScriptUtils;
import com.fenvavio.utils.general.Utils;

import java.io.Writer;

/**
 * Inserts a linker params to the script
 */
public class LinkerParamInserter extends AbstractLinkerInserter
{
    public LinkerParamInserter()
    {
        // Passes a null marker key to the superclass, unlike the section inserters, which pass a
        // marker name.
        super( null);
    }

    @Override
	public void insert( Writer writer, LinkerScriptUtils utils, String line) throws Exception
    {
        line = Utils.replaceVariables( line, utils.getMacros().getBuildMacroProperties(), true);
        line += LINE_SEPERATOR;
        writer.write( line);
    }
}
