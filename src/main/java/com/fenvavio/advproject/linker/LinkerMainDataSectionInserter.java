/*
 * Writes the main .data section of the linker script into the first RAM memory of the
 * configuration, with the text indented like the marker line it replaces. Multicore slave info is
 * gathered once, and each memory is checked for a slave image mapped to it. If a slave is mapped
 * to the chosen RAM, the normal section is replaced by one that only defines the slave start and
 * end symbols and fails the link through ASSERT. The loop stops after the first RAM memory, so at
 * most one .data section is written, and none is written when there is no RAM memory.
 */
package com.fenvavio.advproject.linker;

import com.fenvavio.config.database.ConfigMemory;
import com.fenvavio.config.database.partssupport.LinkerScriptUtils;
import com.fenvavio.config.info.IMulticoreInfo;
import com.fenvavio.config.info.MulticoreSlavesInfo;
import com.fenvavio.config.info.MulticoreUtils;

import java.io.InputStream;
import java.io.Writer;

/**
 * Inserts the main data section into the linker script
 */
public class LinkerMainDataSectionInserter extends AbstractLinkerInserter
{

	/**
	 * Collects vtable, .ramfunc* and .data* input sections into the run region %2$s and places
	 * their load image in %3$s through AT>. _data and _edata mark the run bounds, which are
	 * aligned at both ends to %4$s, and FILL(0xff) sets the gap fill.
	 */
	private static final String[] dataSectionWithoutSlave = new String[]{
	        "",
	        "/* Main DATA section (%2$s) */",
	        ".data : ALIGN(%4$s)",
	        "{",
	        "   FILL(0xff)",
	        "   _data = . ;",
	        "   *(vtable)",
	        "   *(.ramfunc*)",
	        "   *(.data*)",
	        "   . = ALIGN(%4$s) ;",
	        "   _edata = . ;",
	        "} > %2$s AT>%3$s"
	    };

	// the slave image is being put into the section as an assertion; slave images
	// are not supposed to go into this section
	private static final String[] dataSectionWithSlave = new String[]{
        "",
        "/* Main DATA section (%2$s) */",
        ".data : ALIGN(%4$s)",
        "{",
        "   _%6$s_START__ = .; /* start of slave image */",
        "   _%6$s_END__ = .; /* end of slave image */",
        "   ASSERT(!(_%6$s_START__ == _%6$s_END__), \"Placing slave image %6$s into the Main Data section is not supported\");",
        "} > %2$s AT>%3$s"
    };

    public LinkerMainDataSectionInserter()
    {
        super( "MAIN_DATA_SECTION"); //$NON-NLS-1$
    }

    /**
     * Writes the data section for the first RAM memory only.
     */
    @Override
	public void insert( Writer writer, LinkerScriptUtils utils, String line) throws Exception
    {
        // preserve white space
        setPrefix( getWhitespace(line));

        // Starts as an empty array so that getSlaveInfo receives a non-null array when the handler
        // has no multicore info.
        MulticoreSlavesInfo[] slavesInfo =new MulticoreSlavesInfo[0];
        IMulticoreInfo multicoreInfo = utils.getMulticoreInfo();
        if(multicoreInfo != null) {
        	slavesInfo = multicoreInfo.getSlavesInfo();
        }

        String alignment = utils.getAlignment();

        // Memories are visited in list order, and that order decides which RAM memory counts as
        // first.
        for( ConfigMemory cm : utils.getConfigMemory()) {
        	String[] dataSection = dataSectionWithoutSlave;

            String slaveTextSectionName = null;
        	String slaveName = null;

            // Every memory is checked, but only the first RAM one is written, so a slave mapped to
            // a non-RAM memory only changes a template that is then discarded.
            MulticoreSlavesInfo slaveInfo = MulticoreUtils.getSlaveInfo(cm, slavesInfo);
            if (slaveInfo != null) {
            	slaveTextSectionName = MulticoreUtils.getSlaveTextSectionName(slaveInfo);
            	slaveName = slaveInfo.getName();
            	dataSection = dataSectionWithSlave;
            }

            if( cm.isRAM()) {
                // The extra "slave" argument is passed only when a slave is mapped to this memory,
                // and null otherwise.
                try( InputStream inputStream = getSectionDefinition(dataSection, slaveName == null ? null : "slave")) {
                	// The arguments after utils are order-sensitive, because the templates refer
                	// to them by format position, such as %2$s and %6$s.
                	write( writer, inputStream, utils,
							cm.getAlias(), cm.getName(), utils.getMacroValue("CODE"), alignment,
							slaveTextSectionName, MulticoreUtils.normalize(slaveTextSectionName), "__vectors_start__", slaveName);
                }

            	// Leaving here keeps later RAM memories out of .data, because
            	// LinkerNoinitSectionInserter gives those memories their own NOINIT sections.
            	break;
            }
        }
    }
}
