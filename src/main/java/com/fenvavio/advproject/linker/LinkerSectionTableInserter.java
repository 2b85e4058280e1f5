/*
 * Emits the global section table into a linker script. The table is a 4-aligned block bounded by
 * __section_table_start and __section_table_end, with one sub-table per enabled section kind. Each
 * sub-table sits between __<kind>_section_table and __<kind>_section_table_end symbols and holds
 * one group of LONG words per RAM region in the utils memory list. A non-bss RAM region that
 * belongs to a multicore slave first gets load address, address and size words for the slave's
 * text, extab, exidx and data sections. Every template array becomes a stream through
 * getSectionDefinition, is written, and is closed in a finally block.
 */
package com.fenvavio.advproject.linker;

import com.fenvavio.config.database.ConfigMemory;
import com.fenvavio.config.database.partssupport.LinkerScriptUtils;
import com.fenvavio.config.info.IMulticoreInfo;
import com.fenvavio.config.info.MulticoreSlavesInfo;
import com.fenvavio.config.info.MulticoreUtils;

import java.io.InputStream;
import java.io.Writer;

public class LinkerSectionTableInserter
  extends AbstractLinkerInserter
{
  static class InserterInfo
  {
    String name;
    String[] table;
    boolean enabled;
    
    InserterInfo(String name, String[] table, boolean enabled)
    {
      this.name = name;
      this.table = table;
      this.enabled = enabled;
    }
    
    public String getName()
    {
      return this.name;
    }
    
    public String[] getTable()
    {
      return this.table;
    }
    
    public boolean isEnabled()
    {
      return this.enabled;
    }
  }
  
  private final String[] globalHeader = { 
    "", 
    "/* Global Section Table */", 
    ". = ALIGN(4) ;", 
    "__section_table_start = .;" };
  
  private final String[] globalFooter = { "__section_table_end = . ;", "/* End of Global Section Table */", "" };
  
  private final String[] sectionHeader = { "__%s_section_table = .;" };
  
  private final String[] sectionFooter = { "__%s_section_table_end = .;" };
  
  /**
   * Three LONG words per region, in this order: load address, run address and size of the output
   * section named .<name>.
   */
  private final String[] dataSectionTable = { 
    "LONG(LOADADDR(.%s));", 
    "LONG(    ADDR(.%s));", 
    "LONG(  SIZEOF(.%s));" };
  
  private final String[] ramfuncSectionTable = { 
    "LONG(LOADADDR(.%s));", 
    "LONG(    ADDR(.%s));", 
    "LONG(  SIZEOF(.%s));" };
  
  /**
   * Bss entries carry only run address and size, so a bss entry is 8 bytes wide while a data entry
   * is 12 bytes wide; anything reading the table must use each sub-table's own stride.
   */
  private final String[] bssSectionTable = { 
    "LONG(    ADDR(.%s));", 
    "LONG(  SIZEOF(.%s));" };
  
  /**
   * Sub-tables are emitted in this array order, and ramfunc is disabled, so insert writes only the
   * data and bss sub-tables.
   */
  private final InserterInfo[] info = { 
    new InserterInfo("data", this.dataSectionTable, 
    true), 
    new InserterInfo("bss", this.bssSectionTable, 
    true), 
    new InserterInfo("ramfunc", this.ramfuncSectionTable, 
    false) };
  
  /**
   * Slave templates take the memory-derived entry name as %1$s and the normalized slave text
   * section name as %2$s; for example, name data and normalized name X give .dataX_text.
   */
  private final String[] dataSlaveSectionTable = { 
    "LONG(LOADADDR(.%1$s%2$s_text));", 
    "LONG(    ADDR(.%1$s%2$s_text));", 
    "LONG(  SIZEOF(.%1$s%2$s_text));" };
  
  private final String[] dataSlaveSectionTableExTab = { 
    "LONG(LOADADDR(.%1$s%2$s_ARM_extab));", 
    "LONG(    ADDR(.%1$s%2$s_ARM_extab));", 
    "LONG(  SIZEOF(.%1$s%2$s_ARM_extab));" };
  
  private final String[] dataSlaveSectionTableExIdx = { 
    "LONG(LOADADDR(.%1$s%2$s_ARM_exidx));", 
    "LONG(    ADDR(.%1$s%2$s_ARM_exidx));", 
    "LONG(  SIZEOF(.%1$s%2$s_ARM_exidx));" };
  
  private final String[] dataSlaveSectionTableData = { 
    "LONG(LOADADDR(.%1$s%2$s_data));", 
    "LONG(    ADDR(.%1$s%2$s_data));", 
    "LONG(  SIZEOF(.%1$s%2$s_data));" };
  
  public LinkerSectionTableInserter()
  {
    super("SECTION_TABLE");
  }
  
  @Override
  public void insert(Writer writer, LinkerScriptUtils utils, String line)
    throws Exception
  {
    setPrefix(getWhitespace(line));
    
    InputStream headerStream = getSectionDefinition(this.globalHeader, "hdr");
    try
    {
      write(writer, headerStream);
    }
    finally
    {
      if (headerStream != null) {
        headerStream.close();
      }
    }
    // Starts as an empty array so the slave lookup below always receives an array, even when utils
    // has no multicore info.
    MulticoreSlavesInfo[] slavesInfo = new MulticoreSlavesInfo[0];
    IMulticoreInfo multicoreInfo = utils.getMulticoreInfo();
    if (multicoreInfo != null) {
      slavesInfo = multicoreInfo.getSlavesInfo();
    }
    for (int s = 0; s < this.info.length; s++) {
      if (this.info[s].isEnabled())
      {
        String section = this.info[s].getName();
        InputStream sectionHeaderStream = getSectionDefinition(this.sectionHeader, 
          section + "_" + "hdr");
        try
        {
          write(writer, sectionHeaderStream, section);
        }
        finally
        {
          if (sectionHeaderStream != null) {
            sectionHeaderStream.close();
          }
        }
        // Counts RAM regions only and restarts for each section kind, so the first RAM region's
        // entry is named after the kind alone.
        int index = 0;
        for (ConfigMemory cm : utils.getConfigMemory())
        {
          utils.clearLocalProperties();
          
          String slaveTextSectionName = null;
          
          MulticoreSlavesInfo slaveInfo = MulticoreUtils.getSlaveInfo(cm, 
            slavesInfo);
          if (slaveInfo != null) {
            slaveTextSectionName = MulticoreUtils.getSlaveTextSectionName(slaveInfo);
          }
          String name;
          if (cm.isRAM())
          {
            // For data, RAM regions RAM and RAM2 in list order give the names data and data_RAM2;
            // flash regions between them do not advance the count.
            if (++index == 1) {
              name = section;
            } else {
              name = String.format("%s_%s", section, cm.getAlias());
            }
            // Slave entries are never written into the bss sub-table, and in the data sub-table
            // they come before the region's own entry.
            if ((slaveTextSectionName != null) && (!"bss".equals(section)))
            {
              String slaveNormalizedTextSectionName = MulticoreUtils.normalize(slaveTextSectionName);
              InputStream slaveTextStream = getSectionDefinition(this.dataSlaveSectionTable, section);
              try
              {
                write(writer, slaveTextStream, name, slaveNormalizedTextSectionName);
              }
              finally
              {
                if (slaveTextStream != null) {
                  slaveTextStream.close();
                }
              }
              InputStream slaveExTabStream = getSectionDefinition(this.dataSlaveSectionTableExTab, section);
              try
              {
                write(writer, slaveExTabStream, name, slaveNormalizedTextSectionName);
              }
              finally
              {
                if (slaveExTabStream != null) {
                  slaveExTabStream.close();
                }
              }
              InputStream slaveExIdxStream = getSectionDefinition(this.dataSlaveSectionTableExIdx, section);
              try
              {
                write(writer, slaveExIdxStream, name, slaveNormalizedTextSectionName);
              }
              finally
              {
                if (slaveExIdxStream != null) {
                  slaveExIdxStream.close();
                }
              }
              InputStream slaveDataStream = getSectionDefinition(this.dataSlaveSectionTableData, section);
              try
              {
                write(writer, slaveDataStream, name, slaveNormalizedTextSectionName);
              }
              finally
              {
                if (slaveDataStream != null) {
                  slaveDataStream.close();
                }
              }
            }
            // The licence-limited bss inserter writes no section for later RAM regions: no entry.
            if ("bss".equals(section) && index > 1 && isLicenceLimited()) {
              continue;
            }
            // Takes the kind's own template from info, so each region adds three words under data
            // and two under bss.
            InputStream entryStream = getSectionDefinition(this.info[s].getTable(), section);
            try
            {
              write(writer, entryStream, name);
            }
            finally
            {
              if (entryStream != null) {
                entryStream.close();
              }
            }
          }
        }
        InputStream sectionFooterStream = getSectionDefinition(this.sectionFooter, 
          section + "_" + "ftr");
        try
        {
          write(writer, sectionFooterStream, section);
        }
        finally
        {
          if (sectionFooterStream != null) {
            sectionFooterStream.close();
          }
        }
      }
    }
    // The global footer is written last, after every enabled sub-table, closing the range opened
    // by __section_table_start.
    InputStream footerStream = getSectionDefinition(this.globalFooter, "ftr");
    try
    {
      write(writer, footerStream);
    }
    finally
    {
      if (footerStream != null) {
        footerStream.close();
      }
    }
  }
}
