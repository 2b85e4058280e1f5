package com.fenvavio.config.database.partssupport;

import java.util.Properties;

import com.fenvavio.config.database.ConfigMemory;
import com.fenvavio.config.info.IMulticoreInfo;

/**
 * What the inserters of an old-style linker script work from: the build macros, the memory map,
 * the multicore info and local values that one inserter sets for its template lines.
 */
public class LinkerScriptUtils {

	private static final String DEFAULT_ALIGNMENT = "4"; //$NON-NLS-1$

	private final LinkerBuildMacros macros;
	private final ConfigMemory[] configMemory;
	private final IMulticoreInfo multicoreInfo;
	private final boolean isCpp;
	private final Properties localProperties = new Properties();

	public LinkerScriptUtils(LinkerBuildMacros macros, ConfigMemory[] configMemory, IMulticoreInfo multicoreInfo, boolean isCpp) {
		this.macros = macros;
		this.configMemory = configMemory;
		this.multicoreInfo = multicoreInfo;
		this.isCpp = isCpp;
	}

	public LinkerBuildMacros getMacros() {
		return macros;
	}

	/** The memory map, in order. */
	public ConfigMemory[] getConfigMemory() {
		return configMemory;
	}

	/** May be null. */
	public IMulticoreInfo getMulticoreInfo() {
		return multicoreInfo;
	}

	public boolean isCpp() {
		return isCpp;
	}

	/** The section alignment of the part: the {@code text_align} macro, 4 by default. */
	public String getAlignment() {
		return getMacroValue("text_align", DEFAULT_ALIGNMENT); //$NON-NLS-1$
	}

	/** A local value, else the build macro; null when neither is set. */
	public String getMacroValue(String name) {
		String value = localProperties.getProperty(name);
		return value != null ? value : macros.getValue(name);
	}

	public String getMacroValue(String name, String defaultValue) {
		String value = getMacroValue(name);
		return value != null ? value : defaultValue;
	}

	/** Sets a local value; null removes it. */
	public void addLocalProperty(String name, String value) {
		if (value == null) {
			localProperties.remove(name);
		} else {
			localProperties.setProperty(name, value);
		}
	}

	public void clearLocalProperties() {
		localProperties.clear();
	}
}
