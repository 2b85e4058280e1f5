/*
 * Holds the localized strings of this package. NLS fills each public field when the static block
 * runs on the class's first use, so the values can be read as plain fields.
 */
package com.fenvavio.advproject.custom.optionhandlers;

import org.eclipse.osgi.util.NLS;

/**
 * NLS fills each public static field from the key of the same name in messages.properties.
 */
public class Messages extends NLS {
	/**
	 * Base name of the properties file, without its extension.
	 */
	private static final String BUNDLE_NAME = "com.fenvavio.advproject.custom.optionhandlers.messages"; //$NON-NLS-1$

	public static String Dwarf4Enforcement_creatingMarker;
	public static String Dwarf4Enforcement_markerMessage;
	public static String Dwarf4Enforcement_otherDebuggingFlags;
	public static String FreestandingCompilerFlagHandler_title;
	public static String FreestandingCompilerFlagHandler_message;
	public static String FreestandingCompilerFlagHandler_remove;
	public static String FreestandingCompilerFlagHandler_ignore;
	public static String FreestandingCompilerFlagHandler_later;
	public static String FreestandingCompilerFlagHandler_dontShow;
	public static String FreestandingCompilerFlagHandler_logged;

	static {
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private, so the class is used only through its static fields.
	 */
	private Messages() {
	}
}
