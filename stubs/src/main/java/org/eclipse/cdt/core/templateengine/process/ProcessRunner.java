// Stands in for CDT, which no registry serves.
package org.eclipse.cdt.core.templateengine.process;

import org.eclipse.cdt.core.templateengine.TemplateCore;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * A process type of the template engine, named in org.eclipse.cdt.core.templateProcessTypes.
 */
public abstract class ProcessRunner {
	public abstract void process(TemplateCore template, ProcessArgument[] args, String processId,
			IProgressMonitor monitor) throws ProcessFailureException;

	/** The message of a process: its id, the severity (an IStatus code) and the text. */
	protected final String getProcessMessage(String processId, int code, String msg) {
		String severity = switch (code) {
		case IStatus.ERROR -> "Error"; //$NON-NLS-1$
		case IStatus.WARNING -> "Warning"; //$NON-NLS-1$
		case IStatus.CANCEL -> "Cancelled"; //$NON-NLS-1$
		default -> "Info"; //$NON-NLS-1$
		};
		return processId + " (" + severity + "): " + msg; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
