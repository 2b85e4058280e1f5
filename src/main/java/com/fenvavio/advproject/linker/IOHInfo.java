package com.fenvavio.advproject.linker;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The memory that holds the IO-handler code, from a linker extension's iohInfo attribute: entries
 * "&lt;chip regex&gt;=&lt;memory&gt;" separated by ';', where a bare "&lt;memory&gt;" serves every chip.
 */
public class IOHInfo {

	private final Map<Pattern, String> memories = new LinkedHashMap<>();

	public IOHInfo(String attr) throws Exception {
		for (String entry : attr.split(";")) { //$NON-NLS-1$
			if (entry.isBlank()) {
				continue;
			}
			String[] pair = entry.split("=", -1); //$NON-NLS-1$
			if (pair.length > 2 || pair[pair.length - 1].isBlank()) {
				throw new Exception("Invalid iohInfo entry: " + entry); //$NON-NLS-1$
			}
			memories.put(Pattern.compile(pair.length == 2 ? pair[0].trim() : ".*"), pair[pair.length - 1].trim()); //$NON-NLS-1$
		}
	}

	/**
	 * Returns the memory of the first entry matching the chip, or null.
	 */
	public String getMemory(String chip) {
		for (Map.Entry<Pattern, String> entry : memories.entrySet()) {
			if (entry.getKey().matcher(chip == null ? "" : chip).matches()) { //$NON-NLS-1$
				return entry.getValue();
			}
		}
		return null;
	}
}
