package com.fenvavio.config.database;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.w3c.dom.Element;

import com.fenvavio.utils.general.Reporter;
import com.nxp.mcuxpresso.core.models.cortex.CortexDatabase;
import com.nxp.mcuxpresso.core.models.cortex.ICortex;

/**
 * What a part's information list says about it: part and processor names and the memory map.
 * The memory map can be edited; the part's own map is kept to tell whether it was.
 */
public class ConfigInfo {

	private String chipName;
	private String chipFamily;
	private String processorName;
	private String processorFamily;
	private String flashDriver;
	private String connectScript;
	private ConfigMemory[] partMemory = new ConfigMemory[0];
	private ConfigMemory[] memory = new ConfigMemory[0];

	/** An empty configuration: no part, no memory. */
	public ConfigInfo() {
	}

	/** The configuration of a part, with the {@code <memory>} regions of the given element. */
	public static ConfigInfo create(String chipName, String chipFamily, String processorName,
			String processorFamily, String flashDriver, String connectScript, Element memories) {
		ConfigInfo info = new ConfigInfo();
		info.chipName = chipName;
		info.chipFamily = chipFamily;
		info.processorName = processorName;
		info.processorFamily = processorFamily;
		info.flashDriver = flashDriver;
		info.connectScript = connectScript;
		info.setConfigMemory(ConfigMemory.fromElement(memories).toArray(new ConfigMemory[0]));
		info.partMemory = copy(info.memory);
		return info;
	}

	/** A copy, e.g. the working copy a memory editor changes. */
	public ConfigInfo(ConfigInfo other) {
		this.chipName = other.chipName;
		this.chipFamily = other.chipFamily;
		this.processorName = other.processorName;
		this.processorFamily = other.processorFamily;
		this.flashDriver = other.flashDriver;
		this.connectScript = other.connectScript;
		this.partMemory = copy(other.partMemory);
		this.memory = copy(other.memory);
	}

	private static ConfigMemory[] copy(ConfigMemory[] memories) {
		ConfigMemory[] result = new ConfigMemory[memories.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = new ConfigMemory(memories[i]);
		}
		return result;
	}

	public String getChipName() {
		return chipName;
	}

	public String getChipFamily() {
		return chipFamily;
	}

	/** The core's code name, e.g. "cm3". */
	public String getProcessorName() {
		return processorName;
	}

	public String getProcessorFamily() {
		return processorFamily;
	}

	/** The core's GCC name, e.g. "cortex-m3"; empty when the core is unknown. */
	public String getProcessorGCCName() {
		ICortex cortex = CortexDatabase.getInstance().getCortex(processorName);
		return cortex == null ? "" : cortex.getGCCName(); //$NON-NLS-1$
	}

	/** The part's default flash driver, or null. */
	public String getFlashDriver() {
		return flashDriver;
	}

	/** The part's debug connect script, or null. */
	public String getConnectScript() {
		return connectScript;
	}

	public ConfigMemory[] getConfigMemory() {
		return memory;
	}

	/**
	 * Sets the memory map. The first flash region becomes the default code region and the first
	 * RAM region the default data region.
	 */
	public void setConfigMemory(ConfigMemory[] memories) {
		boolean flash = false;
		boolean ram = false;
		for (ConfigMemory m : memories) {
			m.setDefault(m.isFlash() ? !flash : !ram);
			flash |= m.isFlash();
			ram |= m.isRAM();
		}
		this.memory = memories;
	}

	/** The default code region on the part, or null. */
	public ConfigMemory getDefaultCodeSection(String chip) {
		for (ConfigMemory m : memory) {
			if (m.isDefaultFlash() && m.matchesMcuPattern(chip)) {
				return m;
			}
		}
		return null;
	}

	/** The default data region on the part, or null. */
	public ConfigMemory getDefaultDataSection(String chip) {
		for (ConfigMemory m : memory) {
			if (m.isDefaultRAM() && m.matchesMcuPattern(chip)) {
				return m;
			}
		}
		return null;
	}

	/** True when the memory map differs from the part's own. */
	public boolean wasEdited() {
		return !ConfigMemory.toXML(memory).equals(ConfigMemory.toXML(partMemory));
	}

	public boolean isEmpty() {
		return memory.length == 0;
	}

	/**
	 * Writes the memory map as XML when it was edited, and nothing otherwise, so that an import
	 * carries over the user's edits only.
	 */
	public void exportMemory(OutputStream out) throws IOException {
		if (wasEdited()) {
			out.write(ConfigMemory.toXML(memory).getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * Replaces the memory map with the one read from the stream. Empty or unreadable input leaves
	 * the map as it is (the failure is logged).
	 */
	public void importMemory(InputStream in, String projectName) {
		try {
			byte[] bytes = in.readAllBytes();
			if (bytes.length == 0) {
				return;
			}
			ConfigMemory[] memories = ConfigMemory.fromXML(new ByteArrayInputStream(bytes));
			if (memories.length > 0) {
				setConfigMemory(memories);
			}
		} catch (Exception e) {
			Reporter.log(new IOException("Memory configuration of " + projectName + " not read", e)); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
