package com.fenvavio.advproject.linker;

import com.fenvavio.advproject.Activator;
import com.fenvavio.config.database.partssupport.LinkerScriptUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Insertable handler to add the libraries listed in an include list file
 * as a GROUP() of linker inputs.
 * 
 *
 */

public class LinkerIncListInserter extends AbstractLinkerInserter {

  private static final String GROUP_START = "GROUP(";
  private static final String GROUP_END = ")";

  /**
   * Tracks whether GROUP( has been written during the current insert call. A file with no entries
   * writes neither GROUP( nor ).
   */
  private boolean headerWritten;

  public LinkerIncListInserter() {
    super("INCLIST");
  }

  @Override
  public void insert(Writer writer, LinkerScriptUtils util, String line) throws Exception {
    // Reset the flag.
    headerWritten = false;

    // Set the current prefix (used for comments) (add extra space if wanted)
    setPrefix(getWhitespace(line) + " ");

    // read the two properties
    String inclist = util.getMacroValue("inclistbase");
    // When null, entries are written as read. Otherwise each entry is appended to this path.
    String inclistPrefix = util.getMacroValue("inclistprefix");
    // read this file and process the output as per options provided; the reader is closed however it ends
    try (BufferedReader br = new BufferedReader(new FileReader(new File(inclist), StandardCharsets.UTF_8))) {
      String strLine = "";
      while ((strLine = br.readLine()) != null) {
        // blank lines hold no library, and any run of white space separates two
        if (strLine.isBlank()) {
          continue;
        }
        // process the resulting line with the following options
        String[] libs = strLine.trim().split("\\s+");
        if (inclistPrefix == null) {
          // Write each library in the line
          writeIt(writer, new StringArrayInputStream(libs, true));
        }
        // handle the prefix case
        else {
          for (String lib : libs) {
            // build up the library path (and output it).
            IPath path = new Path(inclistPrefix).append(lib);
            // The portable form always uses '/' separators, whatever the host system.
            writeIt(writer, path.toPortableString());
          }
        }
      }

      // write closing for GROUP(
      writeFooter(writer);
    } catch (Exception e) {
      // Any failure, including a missing file or a null inclistbase, is reported instead of
      // thrown. Lines already written stay, and no footer is added.
      Activator.getDefault().reportException(e, String.format("Exception while reading file %s", inclist));
    }
  }

  /**
   * Writes ) only if GROUP( was written in this call.
   */
  private void writeFooter(Writer writer) throws Exception {
    // only write if the content has been seen
    if (headerWritten) {
      write(writer, GROUP_END);
    }
  }

  /**
   * GROUP( is written lazily, just before the first entry.
   */
  private void writeHeader(Writer writer) throws Exception {
    // only write when it's first called
    if (!headerWritten) {
      write(writer, GROUP_START);
      headerWritten = true;
    }
  }

  private void writeIt(Writer writer, InputStream input, Object... args) throws Exception {
    writeHeader(writer);
    write(writer, input, args);
  }

  private void writeIt(Writer writer, String string) throws Exception {
    writeHeader(writer);
    write(writer, string);
  }
}
