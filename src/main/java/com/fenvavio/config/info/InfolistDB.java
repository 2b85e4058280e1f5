package com.fenvavio.config.info;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.fenvavio.config.database.ConfigInfo;
import com.fenvavio.config.database.ConfigMemory;
import com.fenvavio.utils.general.Reporter;

/**
 * A part's information list: the XML file that describes one part
 * ({@code <infoList vendor chip family>} with a {@code <processor>} and its {@code <memory>}
 * regions), read into a {@link ConfigInfo}.
 */
public class InfolistDB {

	static final String ELEMENT_INFOLIST = "infoList"; //$NON-NLS-1$

	private ConfigInfo configInfo = new ConfigInfo();
	private String vendor;
	private String peripherals;

	/**
	 * Reads the information list at the URL. When it describes another part than the one named,
	 * or cannot be read, the configuration stays empty (logged).
	 */
	public void createFromURL(URL url, String chip) {
		try (InputStream in = url.openStream()) {
			Element root = ConfigMemory.readDocument(in).getDocumentElement();
			if (!ELEMENT_INFOLIST.equals(root.getNodeName())
					|| (chip != null && !chip.equalsIgnoreCase(root.getAttribute("chip")))) { //$NON-NLS-1$
				throw new IllegalArgumentException(url + " is no information list of " + chip); //$NON-NLS-1$
			}
			NodeList procs = root.getElementsByTagName("processor"); //$NON-NLS-1$
			Element proc = procs.getLength() > 0 ? (Element) procs.item(0) : null;
			configInfo = ConfigInfo.create(root.getAttribute("chip"), attr(root, "family"), //$NON-NLS-1$ //$NON-NLS-2$
					proc == null ? null : attr(proc, "name"), proc == null ? null : attr(proc, "family"), //$NON-NLS-1$ //$NON-NLS-2$
					attr(root, "flashDriver"), attr(root, "connectScript"), root); //$NON-NLS-1$ //$NON-NLS-2$
			vendor = attr(root, "vendor"); //$NON-NLS-1$
			peripherals = attr(root, "peripherals"); //$NON-NLS-1$
		} catch (Exception e) {
			Reporter.log(e);
		}
	}

	private static String attr(Element e, String name) {
		String value = e.getAttribute(name);
		return value.isEmpty() ? null : value;
	}

	/** The part's vendor, or null. */
	public String getVendor() {
		return vendor;
	}

	public ConfigInfo getConfigInfo() {
		return configInfo;
	}

	/** A copy of the configuration, to be edited and given back with {@link #setConfigInfoFromWorkingCopy}. */
	public ConfigInfo getConfigInfoWorkingCopy() {
		return new ConfigInfo(configInfo);
	}

	public void setConfigInfoFromWorkingCopy(ConfigInfo workingCopy) {
		configInfo = workingCopy;
	}

	/**
	 * The part's peripherals model under the given folder: the information list's
	 * {@code peripherals} file, or {@code <chip>.xml}.
	 */
	public File getLinkFile(String urlBase) {
		return new File(urlBase, peripherals != null ? peripherals : configInfo.getChipName() + ".xml"); //$NON-NLS-1$
	}

	public void dispose() {
		configInfo = new ConfigInfo();
		vendor = null;
		peripherals = null;
	}
}
