/*
 * Holds one input section row, with a description, a region and a type. build serializes the row
 * as "isd=..;region=..;type=.." for the option value, and create parses such a string back into
 * Properties. toString uses spaces instead of the separator, so its output is not readable by
 * create.
 */
package com.fenvavio.advproject.custom.memory;

import java.util.Properties;

public class SectionsInfoType {
	
	private static final String SPACE						= " ";
	private static final String EQUAL						= "=";
	private static final String SEPARATOR 					= ";";

	public static final String COLUMN_ISD					= "Input section description";
	public static final String COLUMN_REGION				= "Region";
	public static final String COLUMN_TYPE					= "Section Type";

	
	public static final String PROP_ISD						= "isd";
	public static final String PROP_REGION					= "region";
	public static final String PROP_TYPE					= "type";
	
	/**
	 * The editor replaces %d with a counter to create unique default descriptions.
	 */
	protected static final String DEFAULT_ISD = "*(.dummySectionName%d)";

	private String isd;
	private String region;
	private String sectionType;

	/**
	 * @param isd
	 * @param region
	 * @param sectionType
	 */
	public SectionsInfoType(String isd, String region, String sectionType) {
		super();
		this.isd = isd;
		this.region = region;
		this.sectionType = sectionType;
	}

	/**
	 * Empty constructor
	 */
	public SectionsInfoType() {
	}

	/*
	 * Getters/Setters
	 */
	/**
	 * @return the input section description
	 */
	public String getIsd() {
		return isd;
	}

	public void setIsd(String isd) {
		this.isd = isd;
	}

	/**
	 * @return the region
	 */
	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return sectionType;
	}

	public void setType(String sectionType) {
		this.sectionType = sectionType;
	}

	/*
	 * Static
	 */

	public static Properties create(String entry) {
		Properties prop = new Properties();
		
		// Each token must split into exactly two parts. A value that contains '=' gives three
		// parts and is dropped, and "isd=" gives one part because String.split discards trailing
		// empty strings. In both cases the key is left unset.
		String [] tokens = entry.split(SEPARATOR);
		for (String token : tokens) {
			String [] pair = token.split(EQUAL);
			if (pair.length == 2) {
				// Keys are trimmed and compared without regard to case, but values are kept as
				// written. For example, "Region = RAM" stores the region " RAM" with its leading
				// space.
				if (pair[0].trim().equalsIgnoreCase(PROP_ISD)) {
					prop.setProperty(PROP_ISD, pair[1]);
				} else if (pair[0].trim().equalsIgnoreCase(PROP_REGION)) {
					prop.setProperty(PROP_REGION, pair[1]);
				} else if (pair[0].trim().equalsIgnoreCase(PROP_TYPE)) {
					prop.setProperty(PROP_TYPE, pair[1]);
				}
			}
		}
		
		return prop;
	}

	/**
	 * Builds the option entry
	 * 
	 * @return separated value list to be used as CDT option value
	 */
	public String build() {
		// Convert Properties to separated value list
		StringBuilder builder = new StringBuilder();
		
		// The keys are written in a fixed order with no trailing separator, which create splits
		// back into three tokens.
		builder.append(PROP_ISD + EQUAL + getIsd()).append(SEPARATOR);
		builder.append(PROP_REGION + EQUAL + getRegion()).append(SEPARATOR);
		builder.append(PROP_TYPE + EQUAL + getType());
		
		return builder.toString();
	}

	
	@Override
	public String toString() {
		return PROP_ISD + EQUAL + getIsd() 
					+ SPACE + PROP_REGION + EQUAL + getRegion() 
					+ SPACE + PROP_TYPE + EQUAL + getType();
	}
}
