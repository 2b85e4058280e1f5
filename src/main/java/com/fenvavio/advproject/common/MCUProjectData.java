/*
 * Keeps string values in one Properties table under keys built from provider, property and
 * attribute; getDefault returns the most recently constructed instance, or null before any
 * construction.
 */
package com.fenvavio.advproject.common;

import java.util.Properties;

public class MCUProjectData {
	private static MCUProjectData instance;
	public static MCUProjectData getDefault() {
		return instance;
	}
	
	private Properties info;
	public MCUProjectData() {
		// Each new instance replaces the shared default, and each has its own table.
		instance = this;
		info = new Properties();
	}
	
	public String getValue(String provider, String propertyToGet, String propertyAttribute) {
		String key = makeKey(provider, propertyToGet, propertyAttribute);
		// Null when nothing was set for this combination.
		return info.getProperty(key);
	}
	/**
	 * Builds keys such as "p[name,attr]".
	 */
	private String makeKey(String provider, String propertyToGet,
			String propertyAttribute) {
		StringBuilder sb = new StringBuilder();
		sb.append(provider);
		sb.append('[');
		sb.append(propertyToGet);
		sb.append(',');
		sb.append(propertyAttribute);
		sb.append(']');
		return sb.toString();
	}
	
	public void setValue(String provider, String propertyToSet, String propertyAttribute, String val) {
		String key = makeKey(provider, propertyToSet, propertyAttribute);
		info.setProperty(key, val);
	}
}
