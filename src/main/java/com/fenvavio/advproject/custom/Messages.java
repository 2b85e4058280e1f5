/*
 * Holds the localized strings for the browse field editor; when the class first loads, the static
 * block fills each public field from the messages bundle named by BUNDLE_NAME.
 */
package com.fenvavio.advproject.custom;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS  {

	/**
	 * Field names must match the keys in this bundle.
	 */
	private static final String BUNDLE_NAME = "com.fenvavio.advproject.custom.messages"; //$NON-NLS-1$

	public static String LibObjectBrowseFieldEditor_0;
	public static String LibObjectBrowseFieldEditor_1;
	public static String LibObjectBrowseFieldEditor_2;
	public static String LibObjectBrowseFieldEditor_3;
	public static String LibObjectBrowseFieldEditor_4;
	public static String LibObjectBrowseFieldEditor_5;
	public static String LibObjectBrowseFieldEditor_6;
	public static String LibObjectBrowseFieldEditor_7;
	public static String LibObjectBrowseFieldEditor_8;
	public static String LibObjectBrowseFieldEditor_9;
	public static String LibObjectBrowseFieldEditor_10;
	public static String LibObjectBrowseFieldEditor_11;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private so the class is used only through its static fields.
	 */
	private Messages() {
	}

}
