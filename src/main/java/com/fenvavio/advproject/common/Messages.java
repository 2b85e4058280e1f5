package com.fenvavio.advproject.common;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Strings of this package, read by key from messages.properties beside the class.
 */
public class Messages {
	private static final String BUNDLE_NAME = "com.fenvavio.advproject.common.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	/**
	 * Returns the string for the key, or !key! when it is missing.
	 */
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
