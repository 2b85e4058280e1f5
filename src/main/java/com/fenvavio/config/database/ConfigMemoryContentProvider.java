package com.fenvavio.config.database;

import org.eclipse.jface.viewers.IStructuredContentProvider;

/**
 * Content of a memory-map table: the regions of a {@code ConfigMemory[]} input, in order.
 */
public class ConfigMemoryContentProvider implements IStructuredContentProvider {

	@Override
	public Object[] getElements(final Object input) {
		return input instanceof ConfigMemory[] ? (ConfigMemory[]) input : new Object[0];
	}
}
