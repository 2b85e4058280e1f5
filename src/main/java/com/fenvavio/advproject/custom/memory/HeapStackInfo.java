package com.fenvavio.advproject.custom.memory;

import com.fenvavio.config.database.ConfigInfo;
import com.fenvavio.config.database.ConfigMemory;
import com.fenvavio.config.database.TargetConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * One entry of the heap-and-stack option, whose value holds the heap entry, then the stack entry,
 * separated by '&amp;'; each is "Region=&lt;name, alias or Default&gt;;Location=&lt;Start, End,
 * Post Data or an address&gt;;Size=&lt;size or Default&gt;".
 */
public class HeapStackInfo {

	private static final String DEFAULT = "Default"; //$NON-NLS-1$
	private static final long DEFAULT_SIZE = 0x1000;

	private final Properties values = new Properties();
	private final ConfigMemory region;
	private final ConfigMemory[] memories;

	private HeapStackInfo(String entry, ConfigInfo info) {
		for (String token : entry.split(";")) { //$NON-NLS-1$
			String[] pair = token.split("=", 2); //$NON-NLS-1$
			if (pair.length == 2) {
				values.setProperty(pair[0].trim(), pair[1].trim());
			}
		}
		memories = info != null ? info.getConfigMemory() : new ConfigMemory[0];
		region = findRegion(values.getProperty("Region", DEFAULT), info); //$NON-NLS-1$
	}

	private ConfigMemory findRegion(String nameOrAlias, ConfigInfo info) {
		if (info == null) {
			return null;
		}
		if (nameOrAlias.isEmpty() || DEFAULT.equalsIgnoreCase(nameOrAlias)) {
			return info.getDefaultDataSection(info.getChipName());
		}
		for (ConfigMemory memory : memories) {
			if (nameOrAlias.equals(memory.getName()) || nameOrAlias.equals(memory.getAlias())) {
				return memory;
			}
		}
		return null;
	}

	/**
	 * Parses the option value against the project's memories; a null value gives no entries.
	 */
	public static List<HeapStackInfo> parse(String value, TargetConfig tc) {
		List<HeapStackInfo> infos = new ArrayList<>();
		if (value != null) {
			ConfigInfo info = tc != null && tc.getInfolistDB() != null ? tc.getInfolistDB().getConfigInfo() : null;
			for (String entry : value.split("&")) { //$NON-NLS-1$
				if (!entry.isBlank()) {
					infos.add(new HeapStackInfo(entry, info));
				}
			}
		}
		return infos;
	}

	/**
	 * The memory the entry names, the default data memory for Default; null when unknown.
	 */
	public ConfigMemory getRegion() {
		return region;
	}

	public String getValue(String key) {
		return values.getProperty(key);
	}

	/**
	 * Returns the size when it is set, otherwise the default size, at most a quarter of the named
	 * region.
	 */
	public String getDefaulSize(String regionName, String size) {
		if (size != null && !size.isEmpty() && !DEFAULT.equalsIgnoreCase(size)) {
			return size;
		}
		long result = DEFAULT_SIZE;
		for (ConfigMemory memory : memories) {
			if (memory.getName().equals(regionName)) {
				result = Math.min(result, memory.getSize() / 4);
			}
		}
		return String.format("0x%x", result); //$NON-NLS-1$
	}
}
