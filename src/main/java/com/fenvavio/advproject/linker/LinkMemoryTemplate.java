package com.fenvavio.advproject.linker;

import com.fenvavio.advproject.Activator;
import com.fenvavio.config.database.ConfigMemory;
import com.fenvavio.utils.config.ProductConfiguration;
import com.fenvavio.utils.general.Utils;
import com.fenvavio.utils.license.types.AbstractLicense;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.Calendar;
import java.util.Properties;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;

/**
 * Generate memory regions from a template (TEMPLATE)
 *
 */
public class LinkMemoryTemplate {
	
	private static final String INSERT_MEMORY_HERE = "++MEMORY++";
	private static final String INSERT_MEMORY_TOP_HERE = "++TOP++";
	private static final String LINE_SEPERATOR = System.getProperty("line.separator");
	private static final String MEMORY_SIZE_COMMENT_FORMAT = "  /**** NOTE: %1$s (%2$dk) restricted to %3$dk by license type ****/ ";
	private static final String MEMORY_FORMAT = "  %1$s (%2$s) : ORIGIN = 0x%3$x, LENGTH = 0x%4$x /* %5$dk */";
	private static final String MEMORY_TOP_FORMAT = "  __top_%1$s = 0x%2$x + 0x%3$x;";

	private static final String VAR_VERSION = "version";
	private static final String VAR_DATE = "date";
	private static final String VAR_BASENAME = "basename";
	
	/** Prefix for memory file */
	private static final String PREFIX_MEM = "mem";
	
	/**
	 * Name to attribute mapping
	 */
	private class MemAttribute {
		static final int TYPE_CODE = 0;
		static final int TYPE_DATA = 1;
		
		int type;
		String name;
		String attribute;
		
		MemAttribute(String name, String attributes, int type) {
			this.name = name;
			this.attribute = attributes;
			this.type = type;
		}
	};
	
	/**
	 * List of values in the properties that need to be forwarded to the output
	 */
	private static final String[] ADDITIONAL_PROPERTIES = {
		"startup",
	};
	
	private final MemAttribute RAM = new MemAttribute("RAM", "rwx", MemAttribute.TYPE_DATA);
	private final MemAttribute FLASH = new MemAttribute("FLASH", "rx", MemAttribute.TYPE_CODE);
	// Order is important - sets up default mapping
	private final MemAttribute[] MEMORY_ATTRIBUTE_MAPS = {
			FLASH,
			RAM,
	};
	private final MemAttribute MEMORY_ATTRIBUTE_UNKNOWN = new MemAttribute("UNKNOWN", "rwx", MemAttribute.TYPE_DATA);
	
	private static final String[] LINKER_SCRIPT_TEMPLATE = {
		"/*\n",
		" * GENERATED FILE - DO NOT EDIT\n",
		" * (C) Example Tools Ltd, 2008-" + Calendar.getInstance().get(Calendar.YEAR) + "\n",
		" * Linker script memory definitions\n",
		" * Created from ${" + VAR_BASENAME + "}\n",
		" * By ${" + VAR_VERSION + "} on ${" + VAR_DATE + "})\n",
		"*/\n",
		"\n",
		"MEMORY\n",
		"{\n",
		"  /* Define each memory region */\n",
		INSERT_MEMORY_HERE, "\n",
		"}\n",
		"  /* Define a symbol for the top of each memory region */\n",
		INSERT_MEMORY_TOP_HERE, "\n",
		"", // Not indented!
	};
	
	
	private InputStream memoryInput;
	String memScriptFilename;
	IFile scriptFile;
	IProgressMonitor progress;
	File incFile;
	Properties params;
	private String baseName;
	
	private ConfigMemory defaultCodeSection;
	private ConfigMemory defaultDataSection;
	
	/**
	 * Base class used to process/replace template strings
	 * 
	 * @param filename Name of base file
	 * @param folder Folder receiving the generated file
	 * @param url Template location, or null to use the built-in template
	 * @param params Parameters used for variable replacement
	 * @param monitor Progress monitor
	 * @throws Exception
	 */
	public LinkMemoryTemplate(final String filename, final IFolder folder, final URL url, final Properties params, final IProgressMonitor monitor) throws Exception {
		this.progress = monitor;
		// Retrieve a template from a resource stream
		if (null == url) {
			this.memoryInput = getStream();
			this.baseName = getName();
		}
		else {
			this.memoryInput = url.openStream();
			this.baseName = new Path(url.getPath()).lastSegment();
		}
		this.memScriptFilename = generateFileName(filename, PREFIX_MEM);
		this.scriptFile = folder.getFile(this.memScriptFilename);
		this.incFile = scriptFile.getRawLocation().toFile();
		this.params = params;
	}
	
	/**
	 * Add values from the memory properties into the list to process
	 */
	public void addMemoryProperties(final Properties params, final ConfigMemory[] mem) {
		for (int i=0; i < mem.length; i++) {
			Properties props = mem[i].getAdditionalProperties();
			for (int j=0; j < ADDITIONAL_PROPERTIES.length; j++) {
				String value = props.getProperty(ADDITIONAL_PROPERTIES[j]);
				if (null != value) {
					params.setProperty(ADDITIONAL_PROPERTIES[j], value);
				}
			}
		}
	}
	
	/**
	 * Set the standard variables and the memory properties
	 */
	private void buildParams(final Properties params, final ConfigMemory[] mem) {
		// Date
		params.setProperty(VAR_DATE, Calendar.getInstance().getTime().toString());
		// Version
		params.setProperty(VAR_VERSION, Utils.getVersionString());
		// Base name
		params.setProperty(VAR_BASENAME, this.baseName);
		
		// Add other required properties
		addMemoryProperties(params, mem);
	}
	
	/**
	 * Generate a filename based on the type expected
	 * E.g. <NAME>_additional.ld
	 * 
	 * @param filename Name of base file
	 * @param baseAdditional file component
	 * @return Name of reserved file
	 */
	private String generateFileName(final String filename, final String baseAdditional) {		
		IPath path = new Path(filename);
		String extension = path.getFileExtension();
		String basename = path.removeFileExtension().lastSegment();
		String newFilename = basename.concat("_").concat(baseAdditional);
		return path.removeLastSegments(1).append(newFilename).addFileExtension(extension).toString();
	}
	
	/**
	 * Get attribute from mapping table based on memory name
	 * @param name
	 * @return memory attribute based on the name
	 */
	private MemAttribute getAttribute(final String name) {
		for (int i=0; i < MEMORY_ATTRIBUTE_MAPS.length; i++) {
			if (MEMORY_ATTRIBUTE_MAPS[i].name.equalsIgnoreCase(name)) {
				return MEMORY_ATTRIBUTE_MAPS[i];
			}
		}
		// If we can't identify the memory then set it so data will go there
		return MEMORY_ATTRIBUTE_UNKNOWN;
	}
	
	/**
	 * @return name of the default code region, or null if none was found
	 */
	public String getDefaultCodeSection() {
		if (null == this.defaultCodeSection) {
			return null;
		}
		return this.defaultCodeSection.getName();
	}
	
	/**
	 * @return name of the default data region, RAM if none was found
	 */
	public String getDefaultDataSection() {
		if (null == this.defaultDataSection) {
			return this.RAM.name;
		}
		return this.defaultDataSection.getName();
	}
	
	public String getFilename() {
		return this.memScriptFilename;
	}
	
	/**
	 * @return Return the file name of this template
	 */
	private String getName() {
		return this.getClass().getSimpleName();
	}
	
	/**
	 * Get input steam from the text string
	 * 
	 * @return stream over the built-in template
	 */
	private ByteArrayInputStream getStream() {
		StringBuilder sb = new StringBuilder();
		for (int i=0; i < LINKER_SCRIPT_TEMPLATE.length; i++) {
			sb.append(LINKER_SCRIPT_TEMPLATE[i]);
		}
		return new ByteArrayInputStream(sb.toString().getBytes());
	}
	
	/**
	 * Calculate the memory region size based on any trial restrictions and the
	 * minimum of what is actually on-chip.
	 * 
	 * @param m Memory object
	 * @return Size for memory
	 */
	private long calcMemorySize(final ConfigMemory m) {
		long memSize = m.getSize();
		long calculatedSize = 0;
		
		if (m.isFlash() && ProductConfiguration.getConfigurationSettings().isLicenseExpired()) {
			AbstractLicense license = ProductConfiguration.getLicense();
			calculatedSize = license.getDownloadLimitInK() * 1024;		
			Activator.getDefault().log(String.format("Flash size restricted to %d due to license restriction.", calculatedSize), license);
		}
		else {
			// Size on chip
			calculatedSize = memSize;
		}
		
		// Compare physical on-chip size to the license restricted size
		calculatedSize = Math.min(calculatedSize, memSize);
		
		return calculatedSize;
	}
	
	/**
	 * Insert all the memory regions into the template (top section only)
	 * 
	 * @param mem Array of memory regions to insert
	 * @return Segment of text to insert
	 */
	private String insertMemory(final ConfigMemory[] mem, final Properties params) {
		StringBuilder sb = new StringBuilder();
		
		if (null != mem) {
			String chipName = params.getProperty(ILinkerInserter.VAR_CHIPNAME);
			for (int i=0; i < mem.length; i++) {
				ConfigMemory m = mem[i];
				this.calcDefaultSections(m, chipName);
				
				// Logic is the following
				// - follows MCUs
				if (m.matchesMcuPattern(chipName)) {
					String memName = m.getMemoryName();
					String name = m.getName();
					long loc = m.getLocation();
					long physicalSize = m.getSize();
					long memSize = calcMemorySize(m);
					
					// Add the memory region as it exists in the chip
					sb.append(String.format(MEMORY_FORMAT, name, getAttribute(memName).attribute, loc, memSize, memSize / 1024));
					sb.append(LINE_SEPERATOR);
					
					// If the size used is different from what is physically available add a comment 
					if (physicalSize != memSize) {
						sb.append(String.format(MEMORY_SIZE_COMMENT_FORMAT, name, physicalSize / 1024, memSize / 1024));
						sb.append(LINE_SEPERATOR);
					}
				}
			}
		}
		return sb.toString();
	}
	
	/**
	 * Justify memory regions and add symbol (top section only)
	 * 
	 * @param mem Array of memory regions to insert
	 * @return Segment of text to insert
	 */
	private String insertTop(final ConfigMemory[] mem, final Properties params) {
		StringBuilder sb = new StringBuilder();
		
		if (null != mem) {
			for (int i=0; i < mem.length; i++) {
				ConfigMemory m = mem[i];
				
				// Logic is the following
				// - follows MCUs
				if (m.matchesMcuPattern(params.getProperty(ILinkerInserter.VAR_CHIPNAME))) {
					String name = m.getName();
					long loc = m.getLocation();
					long size = m.getSize();
					
					sb.append(String.format(MEMORY_TOP_FORMAT, name, loc, size));
					sb.append(LINE_SEPERATOR);
				}
			}
		}
		return sb.toString();
	}
	
	/**
	 * Process file and cell pluggable processes
	 * 
	 * @param mem Memory regions
	 * @throws Exception 
	 */
	public void process(final ConfigMemory[] mem) throws Exception {
		processFile(this.memoryInput, new FileOutputStream(incFile), mem, this.progress);
	}
	
	/**
	 * Grunt work of creating the include file based on the supplied
	 * template
	 * 
	 * @param input Input template
	 * @param output Output stream for processed file
	 * @param mem Memory regions
	 * @param monitor Progress monitor
	 * @throws Exception
	 */
	private void processFile(final InputStream input, final OutputStream output, final ConfigMemory[] mem, final IProgressMonitor monitor) throws Exception {
		String line;

		// We want any additional properties included so always add as the memory list could have changed
		buildParams(this.params, mem);
		
		// Both streams are closed with the reader and writer, also when a line fails
		try (BufferedReader rdr = new BufferedReader(new InputStreamReader(input));
				BufferedWriter wrt = new BufferedWriter(new OutputStreamWriter(output))) {
			while ((line = rdr.readLine()) != null) {
			
				// Special memory processing tags
				// - ensure tag is at the beginning of the line
				if (line.startsWith(INSERT_MEMORY_HERE)) {
					line = insertMemory(mem, this.params);
				} else if (line.startsWith(INSERT_MEMORY_TOP_HERE)) {
					line = insertTop(mem, this.params);
				}
				else {
					line = Utils.replaceVariables(line, this.params, true);
				}
			
				wrt.write(line + LINE_SEPERATOR);
			}
		}
	}
	
	/**
	 * Calculate sections to use during processing
	 * @param m
	 */
	private void calcDefaultSections(final ConfigMemory m, final String mcuName) {
		if (m.matchesMcuPattern(mcuName)) {
			MemAttribute ma = getAttribute(m.getMemoryName());
			
			if (ma.type == MemAttribute.TYPE_CODE && null == this.defaultCodeSection) {
				this.defaultCodeSection = m;
			}
			else if (ma.type == MemAttribute.TYPE_DATA && null == this.defaultDataSection) {
				this.defaultDataSection = m;
			}
		}
	}
	
	/**
	 * Dispose of resources and section properties
	 */
	public void dispose() {
		this.defaultCodeSection = null;
		this.defaultDataSection = null;
	}
}
