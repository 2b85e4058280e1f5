// Stands in for CDT, which no registry serves.
package org.eclipse.cdt.core.settings.model;

/**
 * Thrown on a change to a read-only description.
 */
public class WriteAccessException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public WriteAccessException() {
		super("The description is read-only"); //$NON-NLS-1$
	}
}
