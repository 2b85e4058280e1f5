package com.fenvavio.config.info;

import com.fenvavio.config.database.ChipVendor;
import com.fenvavio.config.database.ConfigMemory;
import com.fenvavio.config.database.partssupport.PartSupportConfiguration;
import com.fenvavio.utils.general.Reporter;

import java.io.FileInputStream;
import java.io.InputStream;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Multicore facts of a part whose information list names the cores that its master core links in
 * ({@code <slave name="..."/>}). A project's role and the slaves it links in are the values of the
 * linker tool's multicore options.
 */
public class PartMulticoreInfo implements IMulticoreInfo {

	private static final String SLAVE_OPTION = "com.fenvavio.advproject.link.multicore.slave"; //$NON-NLS-1$
	private static final String MASTER_OPTION = "com.fenvavio.advproject.link.multicore.master"; //$NON-NLS-1$

	private ITool tool;

	@Override
	public void setTool(ITool tool) {
		this.tool = tool;
	}

	@Override
	public String getSlaveInfo() {
		return getValue(SLAVE_OPTION);
	}

	@Override
	public MulticoreSlavesInfo[] getSlavesInfo() {
		return MulticoreSlavesInfo.parse(getValue(MASTER_OPTION));
	}

	/** The master core and its slaves. */
	@Override
	public int getNumCores(String chip) {
		return 1 + getSlaveNames(null, chip).length;
	}

	/** For a master, each slave of the part, not linked in; for another role, none. */
	@Override
	public String[] getMulticoreSlaves(IOption option, String role, String vendor, String chip, String core) {
		String[] slaves = MASTER.equalsIgnoreCase(role) ? getSlaveNames(vendor, chip) : new String[0];
		for (int i = 0; i < slaves.length; i++) {
			slaves[i] += ",false"; //$NON-NLS-1$
		}
		return slaves;
	}

	/** The value of the tool's option; empty when there is no tool or option. */
	private String getValue(String optionId) {
		IOption option = tool == null ? null : tool.getOptionBySuperClassId(optionId);
		try {
			return option == null ? "" : option.getStringValue(); //$NON-NLS-1$
		} catch (BuildException e) {
			Reporter.log(e);
			return ""; //$NON-NLS-1$
		}
	}

	/** The slave names in the part's information list; none for an unknown or unreadable part. */
	private static String[] getSlaveNames(String vendor, String chip) {
		ChipVendor part = PartSupportConfiguration.getInstance().findChipVendor(vendor, chip, null);
		if (part == null) {
			return new String[0];
		}
		try (InputStream in = new FileInputStream(part.getXMLFile())) {
			NodeList slaves = ConfigMemory.readDocument(in).getElementsByTagName("slave"); //$NON-NLS-1$
			String[] names = new String[slaves.getLength()];
			for (int i = 0; i < names.length; i++) {
				names[i] = ((Element) slaves.item(i)).getAttribute("name"); //$NON-NLS-1$
			}
			return names;
		} catch (Exception e) {
			Reporter.log(e);
			return new String[0];
		}
	}
}
