package com.fenvavio.utils.general;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Logs to the bundle's log and asks the user through message boxes. Boxes open only while a
 * workbench runs; headless the message is logged (and printed to stderr) instead.
 */
public final class Reporter {

	private static final String UTILS_ID = "com.fenvavio.utils"; //$NON-NLS-1$

	private Reporter() {
	}

	public static void log(String message) {
		log(new Status(IStatus.INFO, pluginId(), message));
	}

	public static void log(Throwable e) {
		log(new Status(IStatus.ERROR, pluginId(), String.valueOf(e.getMessage() != null ? e.getMessage() : e), e));
	}

	public static void log(IStatus status) {
		Bundle bundle = FrameworkUtil.getBundle(Reporter.class);
		if (bundle != null) {
			Platform.getLog(bundle).log(status);
		}
		if (bundle == null || Utils.isCDTHeadless()) {
			System.err.println(AbstractCommonActivator.LOG_TAG + status.getMessage());
			if (status.getException() != null) {
				status.getException().printStackTrace();
			}
		}
	}

	/**
	 * Shows the message: as a Yes/No question for {@link IStatus#INFO}, else as a warning or error
	 * box. Returns true when the user answered Yes or OK; headless it logs and returns false.
	 */
	public static boolean showMessageBox(final String title, final String message, final int severity) {
		final Display display = display();
		if (display == null) {
			log(new Status(severity, pluginId(), title + ": " + message)); //$NON-NLS-1$
			return false;
		}
		final boolean[] answer = { true };
		display.syncExec(() -> {
			if (severity == IStatus.INFO) {
				answer[0] = MessageDialog.openQuestion(display.getActiveShell(), title, message);
			} else if (severity == IStatus.WARNING) {
				MessageDialog.openWarning(display.getActiveShell(), title, message);
			} else {
				MessageDialog.openError(display.getActiveShell(), title, message);
			}
		});
		return answer[0];
	}

	/**
	 * Opens a {@link CRTErrorDialog} and returns its return code (Window.OK or Window.CANCEL);
	 * headless it logs the status and returns Window.OK.
	 */
	public static int errorDialog(final String title, final String message, final IStatus status,
			final int displayMask) {
		final Display display = display();
		if (display == null) {
			log(status);
			return Window.OK;
		}
		final int[] code = { Window.OK };
		display.syncExec(() -> code[0] = new CRTErrorDialog(display.getActiveShell(), title, message, status,
				displayMask).open());
		return code[0];
	}

	/**
	 * The workbench display, or null when headless.
	 */
	static Display display() {
		return Utils.isCDTHeadless() ? null : PlatformUI.getWorkbench().getDisplay();
	}

	private static String pluginId() {
		Bundle bundle = FrameworkUtil.getBundle(Reporter.class);
		return bundle != null ? bundle.getSymbolicName() : UTILS_ID;
	}
}
