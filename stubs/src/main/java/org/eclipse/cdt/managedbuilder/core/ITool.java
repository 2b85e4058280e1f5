// Stands in for CDT, which no registry serves.
package org.eclipse.cdt.managedbuilder.core;

/**
 * A tool of a tool chain, with its options.
 */
public interface ITool extends IHoldsOptions {
	int FILTER_C = 0;
	int FILTER_CC = 1;
	int FILTER_BOTH = 2;

	/** Which projects show the tool: FILTER_C, FILTER_CC or FILTER_BOTH. */
	int getNatureFilter();

	/** The tool chain or resource info holding the tool. */
	IBuildObject getParent();
}
