/*
 * Emits one output section for each flash region in the utils memory list except the first flash
 * region. Each section gathers the .text and .rodata input sections tagged with the region's alias
 * or name, uses the utils alignment, fills gaps with 0xff and places the result in that region. A
 * flash region hosting a multicore slave instead gets the longer template. That template keeps the
 * slave image's text, ARM extab, exidx and data sections, brackets them with _<slave>_START__ and
 * _<slave>_END__ symbols and checks them with linker assertions, then adds the same ordinary text
 * section.
 */
package com.fenvavio.advproject.linker;

import com.fenvavio.config.database.ConfigMemory;
import com.fenvavio.config.database.partssupport.LinkerScriptUtils;
import com.fenvavio.config.info.IMulticoreInfo;
import com.fenvavio.config.info.MulticoreSlavesInfo;
import com.fenvavio.config.info.MulticoreUtils;

import java.io.InputStream;
import java.io.Writer;

public class LinkerTextSectionInserter
  extends AbstractLinkerInserter
{
  /**
   * Uses only %1$s (the alias), %2$s (the memory name, which is also the target region) and %3$s
   * (the alignment).
   */
  private final String[] textSectionWithoutSlave = { 
    "", 
    ".text_%1$s : ALIGN(%3$s)", 
    "{", 
    "   FILL(0xff)", 
    "\t*(.text_%1$s*) /* for compatibility with previous releases */", 
    "\t*(.text_%2$s*) /* for compatibility with previous releases */", 
    "\t*(.text.$%1$s*)", 
    "\t*(.text.$%2$s*)", 
    "\t*(.rodata.$%1$s*)", 
    "\t*(.rodata.$%2$s*)", 
    "} > %2$s" };
  
  /**
   * Adds %4$s (the raw slave text section name), %5$s (its normalized form, used in symbol names),
   * %6$s (the vectors start prefix), %7$s (the slave name) and %8$s (the data KEEP list). The
   * ASSERTs fail the link if the slave image is empty or if its start differs from
   * __vectors_start__ followed by the normalized name.
   */
  private final String[] textSectionWithSlave = { 
    "", 
    "/* %5$s text section */", 
    ".text%4$s_text : SUBALIGN(%3$s)", 
    "{", 
    "   FILL(0xff)", 
    "   _%5$s_START__ = .; /* start of slave image */", 
    "   KEEP(*(%4$s))", 
    "} > %2$s", 
    "", 
    "/* %5$s extab and exidx sections */", 
    ".text%4$s_ARM_extab . : SUBALIGN(%3$s)", 
    "{", 
    "   FILL(0xff)", 
    "\tKEEP(*(%4$s.ARM.extab))", 
    "} ", 
    "", 
    ".text%4$s_ARM_exidx . : SUBALIGN(%3$s)", 
    "{", 
    "   FILL(0xff)", 
    "\tKEEP(*(%4$s.ARM.exidx))", 
    "} ", 
    "", 
    "/* %5$s data section */", 
    ".text%4$s_data . : SUBALIGN(%3$s)", 
    "{", 
    "   FILL(0xff)", 
    "   %8$s", 
    "   _%5$s_END__ = .; /* end of slave image */", 
    "", 
    "   /* perform some simple sanity checks */", 
    "   ASSERT(!(_%5$s_START__ == _%5$s_END__), \"No slave code for %5$s\");", 
    "   ASSERT( (ABSOLUTE(_%5$s_START__) == %6$s%5$s), \"%7$s execute address differs from address provided in source image\");", 
    "} ", 
    "", 
    ".text_%1$s : ALIGN(%3$s)", 
    "{", 
    "   FILL(0xff)", 
    "\t*(.text_%1$s*) /* for compatibility with previous releases */", 
    "\t*(.text_%2$s*) /* for compatibility with previous releases */", 
    "\t*(.text.$%1$s*)", 
    "\t*(.text.$%2$s*)", 
    "\t*(.rodata.$%1$s*)", 
    "\t*(.rodata.$%2$s*)", 
    "} > %2$s" };
  
  public LinkerTextSectionInserter()
  {
    super("TEXT_SECTION");
  }
  
  /**
   * For a data section name N, returns KEEP(*(N_*)) KEEP(*(N)), keeping N itself and any input
   * section whose name extends N with an underscore suffix.
   */
  private String getSlaveDataSection(MulticoreSlavesInfo slaveInfo)
  {
    String name = MulticoreUtils.getSlaveDataSectionNames(slaveInfo);
    
    return String.format("KEEP(*(%1$s_*)) KEEP(*(%1$s))", name);
  }
  
  @Override
  public void insert(Writer writer, LinkerScriptUtils utils, String line)
    throws Exception
  {
    setPrefix(getWhitespace(line));
    
    String alignment = utils.getAlignment();
    
    // Stays true until the first flash region is met; non-flash regions leave it unchanged.
    boolean ignoreFirst = true;
    
    MulticoreSlavesInfo[] slavesInfo = new MulticoreSlavesInfo[0];
    IMulticoreInfo multicoreInfo = utils.getMulticoreInfo();
    if (multicoreInfo != null) {
      slavesInfo = multicoreInfo.getSlavesInfo();
    }
    for (ConfigMemory cm : utils.getConfigMemory())
    {
      String[] textSection = this.textSectionWithoutSlave;
      
      MulticoreSlavesInfo slaveInfo = MulticoreUtils.getSlaveInfo(cm, 
        slavesInfo);
      
      String slaveName = null;
      String slaveTextSectionName = null;
      String slaveDataSections = null;
      if (slaveInfo != null)
      {
        slaveTextSectionName = MulticoreUtils.getSlaveTextSectionName(slaveInfo);
        slaveDataSections = getSlaveDataSection(slaveInfo);
        slaveName = slaveInfo.getName();
        textSection = this.textSectionWithSlave;
      }
      if (cm.isFlash())
      {
        // the first flash memory is skipped
        if (!ignoreFirst)
        {
          // The second argument selects the definition key: "slave" for slave regions and null
          // otherwise.
          InputStream is = getSectionDefinition(textSection, slaveName == null ? null : "slave");
          try
          {
            // The values after utils line up with the templates' positional placeholders: alias
            // %1$s, name %2$s, alignment %3$s, raw slave text name %4$s, normalized name %5$s,
            // vectors prefix %6$s, slave name %7$s and data KEEP list %8$s.
            write(writer, is, 
              utils, 
              cm.getAlias(), 
              cm.getName(), 
              alignment, 
              slaveTextSectionName, 
              MulticoreUtils.normalize(slaveTextSectionName), 
              "__vectors_start__", 
              slaveName, 
              slaveDataSections, 
              "__start_data", 
              "__end_data");
          }
          finally
          {
            if (is != null) {
              is.close();
            }
          }
        }
        // Cleared after any flash region, so with flash regions F1 then F2 only F2 gets a section.
        ignoreFirst = false;
      }
    }
  }
}
