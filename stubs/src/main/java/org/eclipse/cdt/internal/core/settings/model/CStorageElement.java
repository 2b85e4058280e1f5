// Stands in for CDT, which no registry serves.
package org.eclipse.cdt.internal.core.settings.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.core.settings.model.ICStorageElement;
import org.eclipse.cdt.core.settings.model.WriteAccessException;

/**
 * A storage element in memory; its changes need the owning description to be writable.
 */
class CStorageElement implements ICStorageElement {
	private final CProjectDescription owner;
	private final String name;
	private final Map<String, String> attributes = new LinkedHashMap<>();
	private final List<CStorageElement> children = new ArrayList<>();

	CStorageElement(CProjectDescription owner, String name) {
		this.owner = owner;
		this.name = name;
	}

	/** A deep copy of this element for another description. */
	CStorageElement copy(CProjectDescription newOwner) {
		CStorageElement copy = new CStorageElement(newOwner, name);
		copy.attributes.putAll(attributes);
		for (CStorageElement child : children) {
			copy.children.add(child.copy(newOwner));
		}
		return copy;
	}

	private void checkWritable() {
		if (owner.isReadOnly()) {
			throw new WriteAccessException();
		}
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getAttribute(String attrName) {
		return attributes.get(attrName);
	}

	@Override
	public void setAttribute(String attrName, String attrValue) {
		checkWritable();
		attributes.put(attrName, attrValue);
	}

	@Override
	public ICStorageElement[] getChildren() {
		return children.toArray(new ICStorageElement[0]);
	}

	@Override
	public ICStorageElement createChild(String childName) {
		checkWritable();
		CStorageElement child = new CStorageElement(owner, childName);
		children.add(child);
		return child;
	}
}
