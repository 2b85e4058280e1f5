package com.fenvavio.config.database;

/**
 * Told when the user picks a part.
 */
public interface IVendorPackageListener {

	void selectionChanged(ChipVendor chip);
}
