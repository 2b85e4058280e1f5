package com.fenvavio.advproject.custom.memory;

import java.util.List;

import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.swt.widgets.Item;

/**
 * Edits the cells of the sections table: the region and the type as indexes into their combo
 * lists, the input section description as text. Each edit is written to the option at once.
 */
public class SectionsCellModifier implements ICellModifier {

	private final List<String> memBlocks;
	private final SectionsFieldEditor editor;

	public SectionsCellModifier(List<String> memBlocks, SectionsFieldEditor editor) {
		this.memBlocks = memBlocks;
		this.editor = editor;
	}

	@Override
	public boolean canModify(Object element, String property) {
		return true;
	}

	@Override
	public Object getValue(Object element, String property) {
		SectionsInfoType info = (SectionsInfoType) element;
		if (SectionsInfoType.COLUMN_REGION.equals(property)) {
			return memBlocks.indexOf(info.getRegion());
		}
		if (SectionsInfoType.COLUMN_TYPE.equals(property)) {
			return SectionsInfoFactory.TYPES.indexOf(info.getType());
		}
		return info.getIsd();
	}

	@Override
	public void modify(Object element, String property, Object value) {
		if (element instanceof Item) {
			element = ((Item) element).getData();
		}
		SectionsInfoType info = (SectionsInfoType) element;
		if (SectionsInfoType.COLUMN_REGION.equals(property)) {
			info.setRegion(pick(memBlocks, value, info.getRegion()));
		} else if (SectionsInfoType.COLUMN_TYPE.equals(property)) {
			info.setType(pick(SectionsInfoFactory.TYPES, value, info.getType()));
		} else if (value != null) {
			info.setIsd(value.toString());
		}
		editor.changeValue();
	}

	/**
	 * The item at the index, or the current value when there is none.
	 */
	private static String pick(List<String> items, Object index, String current) {
		int i = index instanceof Integer ? (Integer) index : -1;
		return i >= 0 && i < items.size() ? items.get(i) : current;
	}
}
