package com.fenvavio.config.info;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;

/**
 * Multicore facts of a part, contributed by a linker-script handler ({@code multicoreInfo}
 * attribute): the role of a project's image and the slave images a master links in.
 */
public interface IMulticoreInfo {

	/** Role of a multicore project. */
	enum MulticoreType {
		MASTER, SLAVE
	}

	/** The role value of a master project. */
	String MASTER = "Master"; //$NON-NLS-1$

	/** The linker tool whose options the other calls read; call first. */
	void setTool(ITool tool);

	/** This project's role: {@link #MASTER}, the name of a slave, or empty for a single core image. */
	String getSlaveInfo();

	/** The slave images the master links in, as its options set them. */
	MulticoreSlavesInfo[] getSlavesInfo();

	/** The number of cores of the part. */
	int getNumCores(String chip) throws BuildException;

	/** The default slave entries (see {@link MulticoreSlavesInfo#parse(String[])}) for a project of the role. */
	String[] getMulticoreSlaves(IOption option, String role, String vendor, String chip, String core);
}
