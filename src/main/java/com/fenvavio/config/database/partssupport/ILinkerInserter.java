package com.fenvavio.config.database.partssupport;

import java.io.Writer;

import org.eclipse.core.resources.IProject;

/**
 * Expands one {@code INSERT <name>} marker comment line of an old-style linker-script template.
 */
public interface ILinkerInserter {

	/** The marker name this inserter expands, compared ignoring case. */
	String getName();

	/** The project whose script is being generated. */
	void setProject(IProject project);

	/** Writes the expansion of the marker line. */
	void insert(Writer writer, LinkerScriptUtils utils, String line) throws Exception;
}
