package com.fenvavio.config.database;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * Gives a memory table cell tooltips: the table's tooltip follows the mouse and shows the full
 * text of the cell under it, so narrow columns stay readable.
 */
public class ConfigMemoryFakeTooltipProvider implements Listener {
	private final Table table;

	public ConfigMemoryFakeTooltipProvider(final TableViewer viewer) {
		table = viewer.getTable();
		table.addListener(SWT.MouseMove, this);
		table.addListener(SWT.MouseExit, this);
	}

	@Override
	public void handleEvent(final Event event) {
		String tip = null;
		if (event.type == SWT.MouseMove) {
			final Point point = new Point(event.x, event.y);
			final TableItem item = table.getItem(point);
			if (item != null) {
				for (int i = 0; i < table.getColumnCount(); i++) {
					if (item.getBounds(i).contains(point)) {
						tip = item.getText(i);
						break;
					}
				}
			}
		}
		if (tip != null && tip.isEmpty()) {
			tip = null;
		}
		// Setting an unchanged text would make the tooltip flicker.
		final String old = table.getToolTipText();
		if (tip == null ? old != null : !tip.equals(old)) {
			table.setToolTipText(tip);
		}
	}
}
