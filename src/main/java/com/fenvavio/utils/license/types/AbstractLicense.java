package com.fenvavio.utils.license.types;

/**
 * A product licence, as far as the code reads it.
 */
public abstract class AbstractLicense {

	/**
	 * Largest flash image, in KiB, that this licence lets be linked and downloaded.
	 */
	public abstract long getDownloadLimitInK();
}
