/*
 * Decides how the CDT sections option applies: it is never written to the tool's command line, it
 * is always visible, and for tools it is enabled as OptionHandlerUtils.isManaged reports. Each
 * visibility or enabled query records the project of the queried configuration. The field editor
 * reads that project in init through getProject, so getProject returns null until one of these
 * queries has run.
 */
package com.fenvavio.advproject.custom.memory;

import com.fenvavio.advproject.custom.OptionHandlerUtils;

import org.eclipse.cdt.managedbuilder.core.IBuildObject;
import org.eclipse.cdt.managedbuilder.core.IHoldsOptions;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IOptionApplicability;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.resources.IProject;

/**
 * Section option applies
 *
 */
public class SectionsOptionApplies implements IOptionApplicability {
	
	// Current project
	private IProject project;

	/* (non-Javadoc)
	 * @see org.eclipse.cdt.managedbuilder.core.IOptionApplicability#isOptionUsedInCommandLine(org.eclipse.cdt.managedbuilder.core.IBuildObject, org.eclipse.cdt.managedbuilder.core.IHoldsOptions, org.eclipse.cdt.managedbuilder.core.IOption)
	 */
	@Override
	public boolean isOptionUsedInCommandLine(IBuildObject configuration, IHoldsOptions holder, IOption option) {
		// Returning false keeps CDT from emitting this option on the command line; the value
		// reaches the build only through other code.
		return false;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.cdt.managedbuilder.core.IOptionApplicability#isOptionVisible(org.eclipse.cdt.managedbuilder.core.IBuildObject, org.eclipse.cdt.managedbuilder.core.IHoldsOptions, org.eclipse.cdt.managedbuilder.core.IOption)
	 */
	@Override
	public boolean isOptionVisible(IBuildObject configuration, IHoldsOptions holder, IOption option) {
		// Side effect: stores the project of the configuration CDT is asking about, overwriting
		// any project stored earlier.
		project = OptionHandlerUtils.getProject(configuration);
		return true;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.cdt.managedbuilder.core.IOptionApplicability#isOptionEnabled(org.eclipse.cdt.managedbuilder.core.IBuildObject, org.eclipse.cdt.managedbuilder.core.IHoldsOptions, org.eclipse.cdt.managedbuilder.core.IOption)
	 */
	@Override
	public boolean isOptionEnabled(IBuildObject configuration, IHoldsOptions holder, IOption option) {
		project = OptionHandlerUtils.getProject(configuration);
		
		// Only tool holders depend on the managed check; any other holder is always enabled.
		if (holder instanceof ITool) {
			return OptionHandlerUtils.isManaged((ITool) holder);
		}
		
		return true;
	}

	/**
	 * @return project
	 */
	public IProject getProject() {
		// Returns the project from the most recent visibility or enabled query, or null if neither
		// has run.
		return project;
	}

}
