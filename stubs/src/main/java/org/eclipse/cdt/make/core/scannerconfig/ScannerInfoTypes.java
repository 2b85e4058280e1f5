// Stands in for CDT, which no registry serves.
package org.eclipse.cdt.make.core.scannerconfig;

/**
 * Kinds of scanner info that a provider hands to a collector.
 */
public enum ScannerInfoTypes {
	INCLUDE_PATHS, SYMBOL_DEFINITIONS
}
