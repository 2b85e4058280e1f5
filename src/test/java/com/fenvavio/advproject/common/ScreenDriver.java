package com.fenvavio.advproject.common;

import com.fenvavio.advproject.custom.optionhandlers.OptionHandler;
import com.fenvavio.config.database.ChipVendor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Widget;

/**
 * Drives screens in the tests as a user would: finds controls, clicks them, picks a part and
 * answers the modal dialogs that open (never leaving one open); reads the build options they set.
 */
public final class ScreenDriver {

	private ScreenDriver() {
	}

	/** The controls of that type under root (root included), in tree order. */
	public static <T extends Control> List<T> find(Control root, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		if (root instanceof Composite) {
			for (Control child : ((Composite) root).getChildren()) {
				found.addAll(find(child, type));
			}
		}
		return found;
	}

	/** A click: the widget's selection listeners run. */
	public static void click(Widget widget) {
		widget.notifyListeners(SWT.Selection, new Event());
	}

	/** The button under root with that text. */
	public static Button button(Control root, String text) {
		return find(root, Button.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
	}

	/** Presses the dialog button of that id (JFace: OK and Yes are 0, Cancel and No 1). */
	public static void press(Shell dialog, int buttonId) {
		click(find(dialog, Button.class).stream().filter(b -> Integer.valueOf(buttonId).equals(b.getData())).findFirst()
				.orElseThrow());
	}

	/** Clicks the part of that name in the part lists under root. */
	public static void pickPart(Control root, String chip) {
		for (Table table : find(root, Table.class)) {
			for (TableItem item : table.getItems()) {
				if (item.getData() instanceof ChipVendor && chip.equals(((ChipVendor) item.getData()).getChip())) {
					table.setSelection(item);
					Event event = new Event();
					event.item = item;
					table.notifyListeners(SWT.Selection, event);
					return;
				}
			}
		}
		throw new AssertionError("No part " + chip);
	}

	/**
	 * Answers the next dialog to open: runs step on its shell (step may click, and answer nested
	 * dialogs), then presses the button of that id, or closes the shell when it has none.
	 */
	public static void answer(int buttonId, Consumer<Shell> step) {
		Display display = Display.getDefault();
		Set<Shell> before = Set.of(display.getShells());
		display.timerExec(50, new Runnable() {
			private int tries;

			@Override
			public void run() {
				Shell dialog = Arrays.stream(display.getShells()).filter(s -> !before.contains(s) && s.isVisible())
						.findFirst().orElse(null);
				if (dialog == null) {
					if (++tries < 100) {
						display.timerExec(50, this);
					}
					return;
				}
				try {
					if (step != null) {
						step.accept(dialog);
					}
				} finally {
					if (!dialog.isDisposed()) {
						try {
							press(dialog, buttonId);
						} catch (RuntimeException e) {
							dialog.close();
						}
					}
				}
			}
		});
	}

	/** The option of the configuration whose id ends in that segment (first tool that has one). */
	public static IOption option(IConfiguration cfg, String suffix) {
		for (ITool tool : cfg.getTools()) {
			for (IOption option : tool.getOptions()) {
				if (suffix.equals(OptionHandler.getBaseSuffix(option.getId()))) {
					return option;
				}
			}
		}
		throw new AssertionError("No option " + suffix);
	}
}
