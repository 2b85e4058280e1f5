/*
 * Writes the C++ constructor and destructor block of a linker script, but only when util reports a
 * C++ project; otherwise the marker line produces no output. The cppText lines are turned into a
 * stream and written with the processor alignment filling every %1$s. The leading whitespace of
 * the marker line becomes the comment prefix.
 */
package com.fenvavio.advproject.linker;

import com.fenvavio.config.database.partssupport.LinkerScriptUtils;

import java.io.InputStream;
import java.io.Writer;

public class LinkerCPPInserter extends AbstractLinkerInserter {

  /**
   * The template aligns and keeps the .init, .preinit_array, .init_array, .fini, .ctors and .dtors
   * inputs. It brackets the preinit and init tables with start and end symbols for startup code to
   * walk.
   */
  private final String[] cppText = 
  {
    "/* C++ constructors etc */",
    ". = ALIGN(%1$s);",
    "KEEP(*(.init))",
    "",
    ". = ALIGN(%1$s);",
    "__preinit_array_start = .;",
    "KEEP (*(.preinit_array))",
    "__preinit_array_end = .;",
    "",
    ". = ALIGN(%1$s);",
    "__init_array_start = .;",
    "KEEP (*(SORT(.init_array.*)))",
    "KEEP (*(.init_array))",
    "__init_array_end = .;",
    "",
    "KEEP(*(.fini));",
    "",
    ". = ALIGN(%1$s);",
    "KEEP (*crtbegin.o(.ctors))",
    "KEEP (*(EXCLUDE_FILE (*crtend.o) .ctors))",
    "KEEP (*(SORT(.ctors.*)))",
    "KEEP (*crtend.o(.ctors))",
    "",
    ". = ALIGN(%1$s);",
    "KEEP (*crtbegin.o(.dtors))",
    "KEEP (*(EXCLUDE_FILE (*crtend.o) .dtors))",
    "KEEP (*(SORT(.dtors.*)))",
    "KEEP (*crtend.o(.dtors))",
    ". = ALIGN(%1$s);",
    "/* End C++ */",
  };
  
  public LinkerCPPInserter() {
    super("CPP_INFO");
  }
  
  @Override
  public void insert(Writer writer, LinkerScriptUtils util, String line) throws Exception {
    if (util.isCpp()) {
      String alignment = util.getAlignment();
      // Set the current prefix (used for comments)
      setPrefix(getWhitespace(line));

      try (InputStream is = getSectionDefinition(cppText)) {
        write(writer, is, alignment);
      }
    }
  }
}
