package com.fenvavio.advproject.custom.multicore;

import com.fenvavio.advproject.custom.memory.SectionsOptionApplies;
import com.fenvavio.config.database.partssupport.AbstractLinkerScriptHandler;

import org.eclipse.cdt.managedbuilder.core.IBuildObject;
import org.eclipse.cdt.managedbuilder.core.IHoldsOptions;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;

/**
 * Applicability of the multicore options: as the sections option's, but shown only for parts whose
 * linker-script handler has multicore information.
 */
public class MulticoreOptionApplies extends SectionsOptionApplies {

	@Override
	public boolean isOptionVisible(IBuildObject configuration, IHoldsOptions holder, IOption option) {
		super.isOptionVisible(configuration, holder, option);
		if (getProject() == null) {
			return false;
		}
		AbstractLinkerScriptHandler lse = AbstractLinkerScriptHandler.findEntry(getProject(),
				holder instanceof ITool ? ((ITool) holder).getNatureFilter() : 0);
		return lse != null && lse.getMulticoreInfo() != null;
	}
}
