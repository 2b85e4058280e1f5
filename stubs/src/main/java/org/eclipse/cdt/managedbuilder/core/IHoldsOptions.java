// Stands in for CDT, which no registry serves.
package org.eclipse.cdt.managedbuilder.core;

/**
 * A build object that holds options.
 */
public interface IHoldsOptions extends IBuildObject {
	IOption[] getOptions();

	/** The option with this id, or made from an option with this id; null when none. */
	IOption getOptionById(String id);

	/** The option with this id in its superclass chain; null when none. */
	IOption getOptionBySuperClassId(String id);

	/** The option of this holder that stands for the given one and may be set. */
	IOption getOptionToSet(IOption option, boolean adjustExtension) throws BuildException;
}
