// Stands in for CDT, which no registry serves.
package org.eclipse.cdt.core.settings.model;

/**
 * Receives the project-description events it registered for.
 */
public interface ICProjectDescriptionListener {
	void handleEvent(CProjectDescriptionEvent event);
}
