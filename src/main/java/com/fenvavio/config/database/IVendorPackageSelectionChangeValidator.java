package com.fenvavio.config.database;

import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Asked before the selected part changes; elements of the new selection are {@link ChipVendor}s.
 */
public interface IVendorPackageSelectionChangeValidator {

	/** current: the part picked (the first element of newSelection). False keeps the previous selection. */
	boolean allowSelectionChange(ChipVendor current, IStructuredSelection newSelection);
}
