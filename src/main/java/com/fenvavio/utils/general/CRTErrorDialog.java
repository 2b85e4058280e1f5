package com.fenvavio.utils.general;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

/**
 * Error dialog that always shows its status: the status's own severity is added to the display
 * mask, so the dialog and its details appear whatever mask the caller gives. Headless it only logs
 * the status.
 */
public class CRTErrorDialog extends ErrorDialog {

	private final IStatus status;

	public CRTErrorDialog(Shell parentShell, String dialogTitle, String message, IStatus status,
			int displayMask) {
		super(parentShell, dialogTitle, message, status, displayMask | status.getSeverity());
		this.status = status;
	}

	@Override
	public int open() {
		if (Reporter.display() == null) {
			Reporter.log(status);
			return Window.OK;
		}
		return super.open();
	}
}
