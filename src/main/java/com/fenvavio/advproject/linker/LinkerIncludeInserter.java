/*
 * Writes two quoted, newline-terminated INCLUDE lines straight to the writer, naming the
 * library_include and memory_include macro values in that order, with no indentation prefix.
 */
package com.fenvavio.advproject.linker;

import com.fenvavio.config.database.partssupport.LinkerScriptUtils;

import java.io.Writer;

public class LinkerIncludeInserter extends AbstractLinkerInserter{

	public LinkerIncludeInserter() {
		super("INCLUDES");
	}

	@Override
	public void insert(Writer writer, LinkerScriptUtils util, String line) throws Exception {
		String includeName = util.getMacroValue("library_include");
		String memoryName = util.getMacroValue("memory_include");
		
		writer.write(String.format("INCLUDE \"%s\"\n", includeName));
		writer.write(String.format("INCLUDE \"%s\"\n", memoryName));
	}
	
	

}
