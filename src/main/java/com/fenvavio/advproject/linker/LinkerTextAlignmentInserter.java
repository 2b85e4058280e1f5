/*
 * Handles the SLAVE_TEXT_ALIGNMENT marker; insert only sets the prefix from the marker line's
 * indentation and passes nothing to the writer.
 */
package com.fenvavio.advproject.linker;

import com.fenvavio.config.database.partssupport.LinkerScriptUtils;

import java.io.Writer;

public class LinkerTextAlignmentInserter
  extends AbstractLinkerInserter
{
  public LinkerTextAlignmentInserter()
  {
    super("SLAVE_TEXT_ALIGNMENT");
  }
  
  @Override
  public void insert(Writer writer, LinkerScriptUtils utils, String line)
    throws Exception
  {
    setPrefix(getWhitespace(line));
  }
}
