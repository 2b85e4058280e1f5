// Stands in for CDT, which no registry serves.
package org.eclipse.cdt.internal.core.settings.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICStorageElement;
import org.eclipse.cdt.core.settings.model.WriteAccessException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * A project description in memory: its configurations (the first is the active one) and storage.
 */
class CProjectDescription implements ICProjectDescription {
	private static final String CORE_ID = "org.eclipse.cdt.core"; //$NON-NLS-1$

	private final IProject project;
	private final boolean readOnly;
	private final List<CConfigurationDescription> configurations = new ArrayList<>();
	private final Map<String, CStorageElement> storage = new LinkedHashMap<>();

	CProjectDescription(IProject project, boolean readOnly) {
		this.project = project;
		this.readOnly = readOnly;
	}

	/** A deep copy of this description. */
	CProjectDescription copy(boolean copyReadOnly) {
		return copy(project, copyReadOnly);
	}

	/** A deep copy of this description for the project. */
	CProjectDescription copy(IProject to, boolean copyReadOnly) {
		CProjectDescription copy = new CProjectDescription(to, copyReadOnly);
		for (CConfigurationDescription cfg : configurations) {
			copy.configurations.add(cfg.copy(copy, cfg.getId(), cfg.getName()));
		}
		storage.forEach((id, element) -> copy.storage.put(id, element.copy(copy)));
		return copy;
	}

	private void checkWritable() {
		if (readOnly) {
			throw new WriteAccessException();
		}
	}

	@Override
	public IProject getProject() {
		return project;
	}

	boolean isReadOnly() {
		return readOnly;
	}

	@Override
	public ICConfigurationDescription[] getConfigurations() {
		return configurations.toArray(new ICConfigurationDescription[0]);
	}

	@Override
	public ICConfigurationDescription createConfiguration(String id, String name, ICConfigurationDescription base) {
		checkWritable();
		CConfigurationDescription cfg = base == null ? new CConfigurationDescription(this, id, name)
				: ((CConfigurationDescription) base).copy(this, id, name);
		configurations.add(cfg);
		return cfg;
	}

	@Override
	public ICConfigurationDescription getActiveConfiguration() {
		// In this stub the first configuration is always the active one, and there is none when
		// the list is empty; CDT tracks the active configuration separately and lets
		// setActiveConfiguration change it.
		return configurations.isEmpty() ? null : configurations.get(0);
	}

	@Override
	public ICConfigurationDescription getDefaultSettingConfiguration() {
		// This stub always returns the active configuration; CDT keeps the default-setting
		// configuration apart, and setDefaultSettingConfiguration sets it.
		return getActiveConfiguration();
	}

	@Override
	public ICStorageElement getStorage(String moduleId, boolean create) throws CoreException {
		CStorageElement element = storage.get(moduleId);
		if (element == null && create) {
			if (readOnly) {
				throw new CoreException(new Status(IStatus.ERROR, CORE_ID, "Storage " + moduleId + " cannot be made in a read-only description")); //$NON-NLS-1$ //$NON-NLS-2$
			}
			element = new CStorageElement(this, moduleId);
			storage.put(moduleId, element);
		}
		return element;
	}

	@Override
	public void removeStorage(String moduleId) throws CoreException {
		if (readOnly) {
			throw new CoreException(new Status(IStatus.ERROR, CORE_ID, "Storage " + moduleId + " cannot be removed from a read-only description")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		storage.remove(moduleId);
	}
}
