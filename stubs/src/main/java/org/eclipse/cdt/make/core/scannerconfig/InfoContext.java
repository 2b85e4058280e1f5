// Stands in for CDT, which no registry serves.
package org.eclipse.cdt.make.core.scannerconfig;

import java.util.Objects;

import org.eclipse.core.resources.IProject;

/**
 * The context of discovered scanner info: a project and, unless it is the default context, an instance id.
 */
public final class InfoContext {
	private final IProject project;
	private final String instanceId;

	/** The context of the project for the instance id; the default context when the id is null or empty. */
	public InfoContext(IProject project, String instanceId) {
		this.project = project;
		this.instanceId = instanceId == null ? "" : instanceId; //$NON-NLS-1$
	}

	public boolean isDefaultContext() {
		return instanceId.isEmpty();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof InfoContext)) {
			return false;
		}
		InfoContext other = (InfoContext) obj;
		return Objects.equals(project, other.project) && instanceId.equals(other.instanceId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(project, instanceId);
	}
}
