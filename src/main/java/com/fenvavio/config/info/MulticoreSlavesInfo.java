package com.fenvavio.config.info;

import java.util.ArrayList;
import java.util.List;

/**
 * A slave image that a multicore master links in: the slave's name, whether it is linked in, the
 * memory region it goes to and its object file. The option value holds one entry per slave,
 * separated by ';', each as {@code name,enabled,linkSection,objectPath}.
 */
public class MulticoreSlavesInfo {

	private static final String ENTRY_SEPARATOR = ";"; //$NON-NLS-1$
	private static final String FIELD_SEPARATOR = ","; //$NON-NLS-1$
	private static final String WORKSPACE_LOC = "${workspace_loc:"; //$NON-NLS-1$

	private final String name;
	private boolean enabled;
	private String linkSection;
	private String objectPath;

	public MulticoreSlavesInfo(String name, boolean enabled, String linkSection, String objectPath) {
		this.name = name;
		this.enabled = enabled;
		this.linkSection = linkSection == null ? "" : linkSection; //$NON-NLS-1$
		this.objectPath = objectPath == null ? "" : objectPath; //$NON-NLS-1$
	}

	/** The entries of an option value; empty for null or blank. */
	public static MulticoreSlavesInfo[] parse(String optionValue) {
		return parse(optionValue == null ? new String[0] : optionValue.split(ENTRY_SEPARATOR));
	}

	/** One slave per entry; blank entries are skipped. */
	public static MulticoreSlavesInfo[] parse(String[] entries) {
		List<MulticoreSlavesInfo> list = new ArrayList<>();
		for (String entry : entries == null ? new String[0] : entries) {
			if (entry == null || entry.isBlank()) {
				continue;
			}
			String[] f = entry.trim().split(FIELD_SEPARATOR, 4);
			list.add(new MulticoreSlavesInfo(f[0].trim(), f.length < 2 || Boolean.parseBoolean(f[1].trim()),
					f.length > 2 ? f[2].trim() : null, f.length > 3 ? f[3].trim() : null));
		}
		return list.toArray(new MulticoreSlavesInfo[0]);
	}

	/** The option value of the entries. */
	public static String toOptionString(MulticoreSlavesInfo[] infos) {
		StringBuilder sb = new StringBuilder();
		for (MulticoreSlavesInfo info : infos) {
			if (sb.length() > 0) {
				sb.append(ENTRY_SEPARATOR);
			}
			sb.append(String.join(FIELD_SEPARATOR, info.name, Boolean.toString(info.enabled), info.linkSection, info.objectPath));
		}
		return sb.toString();
	}

	/** The entry among {@code infos} with the same name as {@code info}, or null. */
	public static MulticoreSlavesInfo getName(MulticoreSlavesInfo info, MulticoreSlavesInfo[] infos) {
		for (MulticoreSlavesInfo i : infos) {
			if (i.name.equals(info.name)) {
				return i;
			}
		}
		return null;
	}

	public String getName() {
		return name;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/** The name of the memory region the slave image goes to; empty when none is set. */
	public String getLinkSection() {
		return linkSection;
	}

	public void setLinkSection(String linkSection) {
		this.linkSection = linkSection == null ? "" : linkSection; //$NON-NLS-1$
	}

	/** The object file as stored, e.g. {@code ${workspace_loc:/slave/Debug/slave.axf}}; empty when none is set. */
	public String getObjectPath() {
		return objectPath;
	}

	public void setObjectPath(String objectPath) {
		this.objectPath = objectPath == null ? "" : objectPath; //$NON-NLS-1$
	}

	/** The workspace path of the object file, without the {@code ${workspace_loc:...}} wrapper. */
	public String getRawObjectPath() {
		if (objectPath.startsWith(WORKSPACE_LOC) && objectPath.endsWith("}")) { //$NON-NLS-1$
			return objectPath.substring(WORKSPACE_LOC.length(), objectPath.length() - 1);
		}
		return objectPath;
	}
}
