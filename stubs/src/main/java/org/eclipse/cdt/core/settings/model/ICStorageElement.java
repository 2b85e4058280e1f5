// Stands in for CDT, which no registry serves.
package org.eclipse.cdt.core.settings.model;

/**
 * A named element of a description's storage, with attributes and children.
 */
public interface ICStorageElement {
	String getName();

	String getAttribute(String name);

	void setAttribute(String name, String value);

	ICStorageElement[] getChildren();

	ICStorageElement createChild(String name);
}
