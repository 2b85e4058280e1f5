package com.fenvavio.advproject.custom.multicore;

import com.fenvavio.advproject.custom.OptionHandlerUtils;
import com.fenvavio.config.database.partssupport.AbstractLinkerScriptHandler;

import org.eclipse.cdt.managedbuilder.core.IBuildObject;
import org.eclipse.cdt.managedbuilder.core.IHoldsOptions;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IOptionApplicability;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.resources.IProject;

/**
 * Applicability of the multicore options: shown only for parts whose linker-script handler has
 * multicore information, enabled only while the tool's linker script is managed, never on the
 * command line. Keeps the project of the last check for the field editors.
 */
public class MulticoreOptionApplies implements IOptionApplicability {

	private IProject project;

	@Override
	public boolean isOptionUsedInCommandLine(IBuildObject configuration, IHoldsOptions holder, IOption option) {
		return false;
	}

	@Override
	public boolean isOptionVisible(IBuildObject configuration, IHoldsOptions holder, IOption option) {
		project = OptionHandlerUtils.getProject(configuration);
		if (project == null) {
			return false;
		}
		AbstractLinkerScriptHandler lse = AbstractLinkerScriptHandler.findEntry(project,
				holder instanceof ITool ? ((ITool) holder).getNatureFilter() : 0);
		return lse != null && lse.getMulticoreInfo() != null;
	}

	@Override
	public boolean isOptionEnabled(IBuildObject configuration, IHoldsOptions holder, IOption option) {
		project = OptionHandlerUtils.getProject(configuration);
		return !(holder instanceof ITool) || OptionHandlerUtils.isManaged((ITool) holder);
	}

	/**
	 * The project of the last check; null before the first.
	 */
	public IProject getProject() {
		return project;
	}
}
