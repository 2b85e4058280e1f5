package com.fenvavio.utils.gui;

import org.eclipse.jface.action.LegacyActionTools;
import org.eclipse.jface.dialogs.IDialogConstants;

/**
 * SWT/JFace helpers.
 */
public final class SWTUtils {

	private SWTUtils() {
	}

	/**
	 * The labels of the OK and Cancel dialog buttons, without mnemonics.
	 */
	public static String[] getOKCancelText() {
		return new String[] { LegacyActionTools.removeMnemonics(IDialogConstants.OK_LABEL),
				LegacyActionTools.removeMnemonics(IDialogConstants.CANCEL_LABEL) };
	}
}
