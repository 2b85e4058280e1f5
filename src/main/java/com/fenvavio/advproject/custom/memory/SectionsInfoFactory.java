/*
 * Converts between the option's string list and SectionsInfoType rows, one row per string, in the
 * same order. It also holds the fixed list of section types offered in the type column. parse
 * reads each string through SectionsInfoType.create, and build writes each row back through the
 * row's own build.
 */
package com.fenvavio.advproject.custom.memory;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class SectionsInfoFactory {

	/**
	 * The order is significant: the editor gives new rows index 0, .data, as their type.
	 */
	public static final List<String> TYPES = new ArrayList<String>();
	static {
		TYPES.add(".data");
		TYPES.add(".bss");
		TYPES.add(".noinit");
		TYPES.add(".text");
		TYPES.add(".rodata");
	}
	
	public static final String FIELD_CPP_ID = "com.fenvavio.advproject.link.memory.sections.cpp";
	public static final String FIELD_ID = "com.fenvavio.advproject.link.memory.sections";

	public SectionsInfoFactory() {};
	
	/**
	 * A key that is missing or unreadable becomes an empty string. For example,
	 * "isd=*(.a);region=RAM" gives the type "".
	 */
	public List<SectionsInfoType> parse(List<String> prefValue) {
		List<SectionsInfoType> sections = new ArrayList<SectionsInfoType>();
		
		for (String entry : prefValue) {
			Properties props = SectionsInfoType.create(entry);
			
			SectionsInfoType section = new SectionsInfoType();
			String value = props.getProperty(SectionsInfoType.PROP_ISD);
			value = (value != null) ? value : "";
			section.setIsd(value);
			
			value = props.getProperty(SectionsInfoType.PROP_TYPE);
			value = (value != null) ? value : "";
			section.setType(value);
			

			value = props.getProperty(SectionsInfoType.PROP_REGION);
			value = (value != null) ? value : "";
			section.setRegion(value);

			sections.add(section);
		}
		
		return sections;
	}
	
	/**
	 * Produces one string per row, keeping the row order.
	 */
	public List<String> build(List<SectionsInfoType> values) {
		List<String> sections = new ArrayList<String>();
		
		for (SectionsInfoType entry : values) {
			sections.add(entry.build());
		}
		
		return sections;
	}
}
