package com.fenvavio.config.database.editor;

import org.eclipse.jface.viewers.TableViewer;

/**
 * Listener of an editing table: told when its content changed and whether the edited
 * configuration is valid.
 */
public interface IViewerChangedEvent {

	/** The content of the viewer changed; args name what changed. */
	void changedEvent(TableViewer viewer, Object... args);

	/** The edited configuration was checked; errmsg is null when it is valid. */
	void validConfigurationEvent(TableViewer viewer, String errmsg);
}
