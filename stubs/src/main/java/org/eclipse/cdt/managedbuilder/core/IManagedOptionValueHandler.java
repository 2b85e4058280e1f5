// Stands in for CDT, which no registry serves.
package org.eclipse.cdt.managedbuilder.core;

/**
 * Reacts to the life of an option's value; named by an option's valueHandler.
 */
public interface IManagedOptionValueHandler {
	/** The configuration was created or loaded. */
	int EVENT_OPEN = 1;
	int EVENT_CLOSE = 2;
	/** The options were reset to their defaults. */
	int EVENT_SETDEFAULT = 3;
	/** The value was set. */
	int EVENT_APPLY = 4;
	int EVENT_LOAD = 5;

	boolean handleValue(IBuildObject configuration, IHoldsOptions holder, IOption option, String extraArgument,
			int event);
}
