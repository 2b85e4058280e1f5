/*
 * Holds the localized strings for the heap and stack field editor and for the chip vendor database
 * as public static fields. The static block has NLS fill each field from the messages bundle,
 * matching field name to key, when the class is first loaded.
 */
package com.fenvavio.advproject;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	/**
	 * Base name of the properties bundle. Each public static String field below needs a key with
	 * the same name in that bundle.
	 */
	private static final String BUNDLE_NAME = "com.fenvavio.advproject.messages"; //$NON-NLS-1$

	// Strings for options
	public static String HeapAndStackFieldEditor_regionTooltip;
	public static String HeapAndStackFieldEditor_endTooltip;
	public static String HeapAndStackFieldEditor_postDataTooltip;
	public static String HeapAndStackFieldEditor_startTooltip;
	public static String HeapAndStackFieldEditor_validationError;
	public static String HeapAndStackFieldEditor_4ByteAlignedError;
	public static String HeapAndStackFieldEditor_sizeIsBiggerError;
	public static String HeapAndStackFieldEditor_sizeTooltip;

	public static String ChipVendorDatabase_componentsNotAvailable;
	public static String ChipVendorDatabase_componentsStorageWillBeLost;
	public static String ChipVendorDatabase_noPartSupport;
	public static String ChipVendorDatabase_noPartSupportDetailed;
	public static String ChipVendorDatabase_noPartSupportFinalError;
	public static String ChipVendorDatabase_err;
	
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private, so the class is only used through its static fields.
	 */
	private Messages() {
	}
}
