// Stands in for CDT, which no registry serves.
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IConfigurationElement;

/**
 * The managed build model of a project and its build info.
 */
public class ManagedProject implements IManagedProject, IManagedBuildInfo {
	private IProject owner;
	private final List<Configuration> configurations = new ArrayList<>();

	public ManagedProject(IProject owner) {
		this.owner = owner;
	}

	/** Adds a configuration made from the configuration element. */
	public Configuration createConfiguration(IConfigurationElement element) {
		Configuration cfg = new Configuration(this, element);
		configurations.add(cfg);
		return cfg;
	}

	public IProject getOwner() {
		return owner;
	}

	/** The project's new handle after a move. */
	public void setOwner(IProject owner) {
		this.owner = owner;
	}

	@Override
	public IConfiguration[] getConfigurations() {
		return configurations.toArray(new IConfiguration[0]);
	}

	/** The configuration of the description with this id, or null. */
	public IConfiguration getConfiguration(String id) {
		return configurations.stream().filter(c -> c.getId().equals(id)).findFirst().orElse(null);
	}

	@Override
	public IManagedProject getManagedProject() {
		return this;
	}

	@Override
	public IConfiguration getDefaultConfiguration() {
		ICProjectDescription des = CoreModel.getDefault().getProjectDescription(owner, false);
		ICConfigurationDescription active = des == null ? null : des.getActiveConfiguration();
		IConfiguration cfg = active == null ? null : getConfiguration(active.getId());
		return cfg != null || configurations.isEmpty() ? cfg : configurations.get(0);
	}

	@Override
	public String getConfigurationName() {
		IConfiguration cfg = getDefaultConfiguration();
		return cfg == null ? null : cfg.getName();
	}
}
