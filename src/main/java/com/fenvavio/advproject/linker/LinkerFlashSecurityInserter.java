/*
 * Writes the Kinetis flash configuration block when the FLASHCONFIG_ADDRESS macro has a value, and
 * nothing when it is null. The block moves the location counter to that address and keeps the
 * .FlashConfig input between start and end symbols. The leading whitespace of the marker line
 * becomes the comment prefix.
 */
package com.fenvavio.advproject.linker;

import com.fenvavio.config.database.partssupport.LinkerScriptUtils;

import java.io.InputStream;
import java.io.Writer;

/**
 * Insertable handler to add Kinetis flash configuration data if enabled for the given chip.
 *
 */
public class LinkerFlashSecurityInserter extends AbstractLinkerInserter {

	/**
	 * The ASSERT fails the link when no input supplies .FlashConfig, because the start and end
	 * symbols would then be equal.
	 */
	private final String[] flashconfigData = {
			"/* Kinetis Flash Configuration data */",
			". = ${FLASHCONFIG_ADDRESS} ;",
			"PROVIDE(__FLASH_CONFIG_START__ = .) ;",
			"KEEP(*(.FlashConfig))",
			"PROVIDE(__FLASH_CONFIG_END__ = .) ;",
			"ASSERT(!(__FLASH_CONFIG_START__ == __FLASH_CONFIG_END__), \"Linker Flash Config Support Enabled, but no .FlashConfig section provided within application\");",
			"/* End of Kinetis Flash Configuration data */",
			""
	};

	public LinkerFlashSecurityInserter() {
		super("FlashConfig");
	}

	@Override
	public void insert(Writer writer, LinkerScriptUtils util, String line) throws Exception {
		// Set the current prefix (used for comments)
		setPrefix(getWhitespace(line));
		
		String flashConfigAddress = util.getMacroValue("FLASHCONFIG_ADDRESS");
		if (flashConfigAddress != null) {
	        try (InputStream is = getSectionDefinition(flashconfigData)) {
	          write(writer, is, flashConfigAddress);
	        }
		}
	}
}
