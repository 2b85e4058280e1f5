/*
 * Holds this package's user-visible strings as static fields, filled once from the messages bundle
 * when the class is first loaded.
 */
package com.fenvavio.advproject.properties;

import org.eclipse.osgi.util.NLS;

/**
 * NLS fills each public static field from the key of the same name in messages.properties.
 */
public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.fenvavio.advproject.properties.messages"; //$NON-NLS-1$

	/**
	 * Each field name is also its key, so renaming a field requires renaming the matching key in
	 * messages.properties.
	 */
	public static String MCUPropertyPage_0;
	public static String MCUSettingsPropertyPage_1;
	public static String SVDEditorGadget_0;
	public static String SVDEditorGadget_1;
	public static String SVDEditorGadget_2;
	public static String SVDEditorGadget_3;
	public static String SVDEditorGadget_4;
	public static String SVDEditorGadget_5;
	public static String SVDEditorGadget_6;
	public static String SVDEditorGadget_7;
	public static String SVDEditorGadget_8;
	public static String SVDEditorGadget_9;
	public static String SVDEditorGadget_10;
	public static String SVDEditorGadget_11;
	public static String SVDEditorGadget_12;

	static {
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Never instantiated; only the static fields are used.
	 */
	private Messages() {
	}
}
