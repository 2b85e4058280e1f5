// Stands in for CDT, which no registry serves.
package org.eclipse.cdt.managedbuilder.core;

/**
 * An element of the managed build model.
 */
public interface IBuildObject {
	String getId();

	String getName();

	/** The id without the number an instance adds to the id it was made from. */
	String getBaseId();
}
