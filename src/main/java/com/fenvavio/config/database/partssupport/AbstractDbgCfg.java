package com.fenvavio.config.database.partssupport;

import java.net.MalformedURLException;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IProject;

import com.fenvavio.config.database.ChipVendor;
import com.fenvavio.config.info.InfolistDB;
import com.fenvavio.utils.general.Reporter;

/**
 * Base of a debug configuration of part support: which parts it serves and how the probe
 * connects.
 */
public abstract class AbstractDbgCfg {

	/** A product version, e.g. "v11.2.0_1234": group 1 is the dotted version ("11.2.0"). */
	public static final Pattern VERSION_PATTERN = Pattern.compile("\\D*(\\d+(?:\\.\\d+){0,2}).*"); //$NON-NLS-1$

	/** Debug wire protocols a configuration supports. */
	public enum DebugConnection {
		SWD, JTAG, SWD_JTAG
	}

	/** True when the configuration names no vendor, processor, part or name. */
	public abstract boolean isNull();

	/** True when the configuration serves every vendor. */
	public abstract boolean isGenericVendor();

	/** The connect script of the part, as its information list names it; null when none. */
	public String getConnectScript(IProject project, ChipVendor chip) {
		if (chip == null || chip.getXMLFile() == null) {
			return null;
		}
		InfolistDB info = new InfolistDB();
		try {
			info.createFromURL(chip.getXMLFile().toURI().toURL(), chip.getChip());
			return info.getConfigInfo().getConnectScript();
		} catch (MalformedURLException e) {
			Reporter.log(e);
			return null;
		} finally {
			info.dispose();
		}
	}
}
