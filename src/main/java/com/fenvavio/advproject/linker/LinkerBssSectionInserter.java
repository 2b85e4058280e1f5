package com.fenvavio.advproject.linker;

import com.fenvavio.config.database.ConfigMemory;
import com.fenvavio.config.database.partssupport.LinkerScriptUtils;

import java.io.InputStream;
import java.io.Writer;

/**
* Insertable handler to generate a <bss> section for each RAM memory after the first one
*
*/

public class LinkerBssSectionInserter extends AbstractLinkerInserter {

  /**
   * Format arguments: %1$s is the memory alias, %2$s the memory name and %3$s the alignment, in
   * the same order they are passed to write below.
   */
  private static final String bssSection[] =
  {
    "/* BSS section for %2$s */",
    ".bss_%1$s : ALIGN(%3$s)",
    "{",
    "   PROVIDE(__start_bss_%1$s = .) ;",
    "	*(.bss.$%1$s*)",
    "	*(.bss.$%2$s*)",
    "   . = ALIGN (. != 0 ? %3$s : 1) ; /* avoid empty segment */",
    "   PROVIDE(__end_bss_%1$s = .) ;",
    "} > %2$s"
  };

  private static final String expiredMessage[] =
  {
    "/* Multiple bss regions not supported with this license */",
  };

  public LinkerBssSectionInserter() {
    this("BSS_SECTION");
  }
  
  protected LinkerBssSectionInserter(String kind){
    super(kind);
  }

  @Override
  protected String[] getExpiredMessage() {
    return expiredMessage;
  }

  @Override
  protected String[] getSection() {
    return bssSection;
  }

  @Override
  public void insert(Writer writer, LinkerScriptUtils util, String line) throws Exception {
	// Set the current prefix (used for comments)
	setPrefix(getWhitespace(line));
	
    String alignment = util.getAlignment();
    ConfigMemory [] cfgMems = util.getConfigMemory();
    
    // The first RAM memory gets no section here. The flag is cleared only on RAM entries, so
    // non-RAM memories before it do not use up the skip.
    boolean ignoreFirst = true;
    for(ConfigMemory cm:cfgMems) {
      // skip memories that aren't RAM
      if (!cm.isRAM()) {
        continue;
      }

      // ignore first ram
      if (!ignoreFirst) {
    	// Generate the section for this memory block
        try (InputStream is = getSectionDefinition(bssSection)) {
          write(writer, is, util, cm.getAlias(), cm.getName(), alignment);
        }
      }
      ignoreFirst = false;
    }
  }
}
