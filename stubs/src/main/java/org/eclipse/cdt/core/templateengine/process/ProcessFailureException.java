// Stands in for CDT, which no registry serves.
package org.eclipse.cdt.core.templateengine.process;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * A template process failed.
 */
public class ProcessFailureException extends CoreException {
	private static final long serialVersionUID = 1L;

	public ProcessFailureException(String msg) {
		this(msg, null);
	}

	public ProcessFailureException(String msg, Throwable cause) {
		super(new Status(IStatus.ERROR, "org.eclipse.cdt.core", msg, cause)); //$NON-NLS-1$
	}
}
