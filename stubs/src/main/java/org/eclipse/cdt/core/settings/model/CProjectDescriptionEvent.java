// Stands in for CDT, which no registry serves.
package org.eclipse.cdt.core.settings.model;

/**
 * A project description was loaded, copied or applied. The event types are bits of a listener's mask.
 */
public class CProjectDescriptionEvent {
	public static final int LOADED = 1;
	public static final int ABOUT_TO_APPLY = 1 << 1;
	public static final int APPLIED = 1 << 2;
	public static final int COPY_CREATED = 1 << 3;
	public static final int DATA_APPLIED = 1 << 4;

	private final int eventType;
	private final ICProjectDescription newDescription;

	public CProjectDescriptionEvent(int eventType, ICProjectDescription newDescription) {
		this.eventType = eventType;
		this.newDescription = newDescription;
	}

	public int getEventType() {
		return eventType;
	}

	public ICProjectDescription getNewCProjectDescription() {
		return newDescription;
	}
}
