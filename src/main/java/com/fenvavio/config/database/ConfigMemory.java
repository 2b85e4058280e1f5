package com.fenvavio.config.database;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.PatternSyntaxException;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One memory region of a part: name, alias, kind (flash or RAM), location and size.
 * The same {@code <memory>} element is used in the part information lists and in the memory
 * configuration XML that {@link #toXML(ConfigMemory[])} writes.
 */
public class ConfigMemory {

	/** Kinds of memory, as {@link #getType()} gives them. */
	public static final int FLASH = 0;
	public static final int RAM = 1;

	private static final String[] TYPE_NAMES = { "Flash", "RAM" }; //$NON-NLS-1$ //$NON-NLS-2$

	static final String ELEMENT_CONFIG = "memoryConfiguration"; //$NON-NLS-1$
	static final String ELEMENT_MEMORY = "memory"; //$NON-NLS-1$
	private static final String ELEMENT_PROPERTY = "property"; //$NON-NLS-1$

	private String name;
	private String alias;
	private int type;
	private long location;
	private long size;
	private String mcuPattern;
	private final Properties additionalProperties = new Properties();
	private boolean defaultMemory;

	public ConfigMemory(String name, String alias, int type, long location, long size) {
		this.name = name;
		this.alias = alias;
		this.type = type == FLASH ? FLASH : RAM;
		this.location = location;
		this.size = size;
	}

	/** A copy of the given region. */
	public ConfigMemory(ConfigMemory other) {
		this(other.name, other.alias, other.type, other.location, other.size);
		this.mcuPattern = other.mcuPattern;
		this.additionalProperties.putAll(other.additionalProperties);
		this.defaultMemory = other.defaultMemory;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	/** The kind of memory: {@link #FLASH} or {@link #RAM}. */
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type == FLASH ? FLASH : RAM;
	}

	/** The name of the kind of memory: "Flash" or "RAM". */
	public String getMemoryName() {
		return TYPE_NAMES[type];
	}

	public long getLocation() {
		return location;
	}

	public void setLocation(long location) {
		this.location = location;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public boolean isFlash() {
		return type == FLASH;
	}

	public boolean isRAM() {
		return type == RAM;
	}

	/** GNU ld attributes of the region: flash is read/execute, RAM read/write/execute. */
	public String getLinkerMemoryAttributes() {
		return isFlash() ? "rx" : "rwx"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** True for the region that code goes to: the first flash of the memory map. */
	public boolean isDefaultFlash() {
		return defaultMemory && isFlash();
	}

	/** True for the region that data goes to: the first RAM of the memory map. */
	public boolean isDefaultRAM() {
		return defaultMemory && isRAM();
	}

	void setDefault(boolean defaultMemory) {
		this.defaultMemory = defaultMemory;
	}

	/** Extra per-region values, e.g. {@code startup}; never null. */
	public Properties getAdditionalProperties() {
		return additionalProperties;
	}

	/**
	 * Whether this region exists on the given part. A region without a pattern is on every part;
	 * otherwise the pattern is a regular expression matched against the whole part name.
	 */
	public boolean matchesMcuPattern(String chipName) {
		if (mcuPattern == null || mcuPattern.isEmpty() || chipName == null) {
			return true;
		}
		try {
			return chipName.matches(mcuPattern);
		} catch (PatternSyntaxException e) {
			return mcuPattern.equalsIgnoreCase(chipName);
		}
	}

	/** The names of the regions, in order. */
	public static String[] getNames(ConfigMemory[] memories) {
		String[] names = new String[memories == null ? 0 : memories.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = memories[i].getName();
		}
		return names;
	}

	/** The memory configuration XML of the regions, as {@link ConfigInfo#importMemory} reads it. */
	public static String toXML(ConfigMemory[] memories) {
		StringBuilder sb = new StringBuilder("<" + ELEMENT_CONFIG + ">\n"); //$NON-NLS-1$ //$NON-NLS-2$
		for (ConfigMemory m : memories == null ? new ConfigMemory[0] : memories) {
			sb.append(String.format("  <memory name=\"%s\"%s type=\"%s\" location=\"0x%x\" size=\"0x%x\"%s", //$NON-NLS-1$
					escape(m.name), m.alias == null ? "" : " alias=\"" + escape(m.alias) + "\"", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					m.getMemoryName(), m.location, m.size,
					m.mcuPattern == null ? "" : " mcuPattern=\"" + escape(m.mcuPattern) + "\"")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			if (m.additionalProperties.isEmpty()) {
				sb.append("/>\n"); //$NON-NLS-1$
			} else {
				sb.append(">\n"); //$NON-NLS-1$
				for (String key : m.additionalProperties.stringPropertyNames()) {
					sb.append(String.format("    <property name=\"%s\" value=\"%s\"/>\n", escape(key), //$NON-NLS-1$
							escape(m.additionalProperties.getProperty(key))));
				}
				sb.append("  </memory>\n"); //$NON-NLS-1$
			}
		}
		return sb.append("</" + ELEMENT_CONFIG + ">\n").toString(); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** The regions of the {@code <memory>} children of the element, in document order. */
	static List<ConfigMemory> fromElement(Element parent) {
		List<ConfigMemory> list = new ArrayList<>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node instanceof Element && ELEMENT_MEMORY.equals(node.getNodeName())) {
				Element e = (Element) node;
				String alias = e.getAttribute("alias"); //$NON-NLS-1$
				ConfigMemory m = new ConfigMemory(e.getAttribute("name"), alias.isEmpty() ? null : alias, //$NON-NLS-1$
						TYPE_NAMES[FLASH].equalsIgnoreCase(e.getAttribute("type")) ? FLASH : RAM, //$NON-NLS-1$
						Long.decode(e.getAttribute("location")), //$NON-NLS-1$
						Long.decode(e.getAttribute("size"))); //$NON-NLS-1$
				String pattern = e.getAttribute("mcuPattern"); //$NON-NLS-1$
				m.mcuPattern = pattern.isEmpty() ? null : pattern;
				NodeList props = e.getElementsByTagName(ELEMENT_PROPERTY);
				for (int j = 0; j < props.getLength(); j++) {
					Element p = (Element) props.item(j);
					m.additionalProperties.setProperty(p.getAttribute("name"), p.getAttribute("value")); //$NON-NLS-1$ //$NON-NLS-2$
				}
				list.add(m);
			}
		}
		return list;
	}

	/** The regions of a memory configuration XML, as {@link #toXML(ConfigMemory[])} writes it. */
	public static ConfigMemory[] fromXML(InputStream in) throws Exception {
		return fromElement(readDocument(in).getDocumentElement()).toArray(new ConfigMemory[0]);
	}

	/** Parses an XML document without fetching external entities. */
	public static Document readDocument(InputStream in) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		factory.setExpandEntityReferences(false);
		return factory.newDocumentBuilder().parse(in);
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
	}

	@Override
	public String toString() {
		return String.format("%s (%s) 0x%x 0x%x", name, getMemoryName(), location, size); //$NON-NLS-1$
	}
}
