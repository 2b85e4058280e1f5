package com.fenvavio.config.database;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Columns of a memory-map table: type, name, alias, location, size and flash driver of a region.
 */
public class ConfigMemoryLabelProvider extends LabelProvider implements ITableLabelProvider {

	/** Additional property of a region naming its own flash driver. */
	public static final String DRIVER = "driver"; //$NON-NLS-1$

	@Override
	public Image getColumnImage(final Object element, final int columnIndex) {
		return null;
	}

	@Override
	public String getColumnText(final Object element, final int columnIndex) {
		final ConfigMemory m = (ConfigMemory) element;
		switch (columnIndex) {
		case 0:
			return m.getMemoryName();
		case 1:
			return m.getName();
		case 2:
			return m.getAlias() == null ? "" : m.getAlias(); //$NON-NLS-1$
		case 3:
			return String.format("0x%x", m.getLocation()); //$NON-NLS-1$
		case 4:
			return String.format("0x%x", m.getSize()); //$NON-NLS-1$
		case 5:
			return m.getAdditionalProperties().getProperty(DRIVER, ""); //$NON-NLS-1$
		default:
			return ""; //$NON-NLS-1$
		}
	}
}
