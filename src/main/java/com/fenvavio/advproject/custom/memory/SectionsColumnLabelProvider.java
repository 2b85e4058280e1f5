package com.fenvavio.advproject.custom.memory;

import org.eclipse.jface.viewers.ColumnLabelProvider;

/**
 * Shows one column of a SectionsInfoType row: 0 the input section description, 1 the region, 2
 * the section type; the tooltip shows the whole row.
 */
public class SectionsColumnLabelProvider extends ColumnLabelProvider {

	private final int column;

	public SectionsColumnLabelProvider(int column) {
		this.column = column;
	}

	@Override
	public String getText(Object element) {
		SectionsInfoType info = (SectionsInfoType) element;
		switch (column) {
		case 0:
			return info.getIsd();
		case 1:
			return info.getRegion();
		default:
			return info.getType();
		}
	}

	@Override
	public String getToolTipText(Object element) {
		return element.toString();
	}
}
