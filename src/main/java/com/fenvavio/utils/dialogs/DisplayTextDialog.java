/*
 * Shows an icon, a message and a longer text in a scrollable field inside a resizable JFace
 * dialog. When headless, open only logs the title, message and text and returns OK without
 * building a shell. When a shell is built, JFace calls configureShell, createDialogArea and
 * createButtonsForButtonBar, then getInitialSize and getInitialLocation, which apply the
 * constructor's bounds wherever they are non-negative.
 */
package com.fenvavio.utils.dialogs;

import com.fenvavio.utils.general.Reporter;
import com.fenvavio.utils.general.Utils;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IconAndMessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog showing an icon, a message and a longer text in a scrollable field. Headless it only logs
 * the message and the text.
 */
public class DisplayTextDialog extends IconAndMessageDialog {

	/** Buttons besides OK. */
	public enum ShowButtons {
		/**
		 * With a null ShowButtons, only the OK button is created.
		 */
		SHOW_CANCEL
	}

	/**
	 * The preferred size of the text field, in font units that createDialogArea converts to
	 * pixels: 80 average character widths by 12 lines.
	 */
	private static final int TEXT_WIDTH_CHARS = 80;
	private static final int TEXT_HEIGHT_LINES = 12;

	private final String title;
	private final String text;
	private final int x;
	private final int y;
	private final int width;
	private final int height;
	private final boolean editable;
	private final Image image;
	private final ShowButtons buttons;

	/**
	 * A negative x, y, width or height keeps the default location or size; editable lets the text be
	 * changed.
	 */
	public DisplayTextDialog(Shell parentShell, String title, String message, String text, int x, int y,
			int width, int height, boolean editable, Image image, ShowButtons buttons) {
		super(parentShell);
		this.title = title;
		// createMessageArea reads the inherited message field, so it must be set before the dialog
		// area is built.
		this.message = message;
		this.text = text;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.editable = editable;
		this.image = image;
		this.buttons = buttons;
		// RESIZE is added to the default style so the user can enlarge the text field.
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	@Override
	public int open() {
		if (Utils.isCDTHeadless()) {
			// Logged at info severity, with the text starting on its own line.
			Reporter.log(title + ": " + message + "\n" + text); //$NON-NLS-1$ //$NON-NLS-2$
			return Window.OK;
		}
		return super.open();
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		if (title != null) {
			shell.setText(title);
		}
	}

	@Override
	protected Image getImage() {
		return image;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// createMessageArea fills the image and message cells of a two-column grid, so the field
		// spans both columns.
		createMessageArea(parent);
		Text field = new Text(parent, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL
				| (editable ? SWT.NONE : SWT.READ_ONLY));
		// SWT rejects a null string, so a null text shows as an empty field.
		field.setText(text != null ? text : ""); //$NON-NLS-1$
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		data.widthHint = convertWidthInCharsToPixels(TEXT_WIDTH_CHARS);
		data.heightHint = convertHeightInCharsToPixels(TEXT_HEIGHT_LINES);
		field.setLayoutData(data);
		return field;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		if (buttons == ShowButtons.SHOW_CANCEL) {
			createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		}
	}

	@Override
	protected Point getInitialSize() {
		Point size = super.getInitialSize();
		// For example, width 600 and height -1 give a width of 600 with the computed default
		// height.
		return new Point(width >= 0 ? width : size.x, height >= 0 ? height : size.y);
	}

	@Override
	protected Point getInitialLocation(Point initialSize) {
		Point location = super.getInitialLocation(initialSize);
		return new Point(x >= 0 ? x : location.x, y >= 0 ? y : location.y);
	}
}
