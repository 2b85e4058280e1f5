package com.fenvavio.advproject.custom.memory;

import com.fenvavio.advproject.Activator;
import com.fenvavio.advproject.custom.OptionHandlerUtils;
import com.fenvavio.config.database.TargetConfig;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IBuildObject;
import org.eclipse.cdt.managedbuilder.core.IHoldsOptions;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedOptionValueHandler;
import org.eclipse.core.resources.IProject;

/**
 * Sections option handler
 *
 */
public class SectionsOptionHandler extends ManagedOptionValueHandler {

	@Override
	public boolean handleValue(IBuildObject configuration, IHoldsOptions holder, IOption option, String extraArgument,
			int event) {
		
		TargetConfig tc = null;
		
		IProject project = OptionHandlerUtils.getProject(configuration);

		if (project != null) {
			tc = TargetConfig.findTargetConfig(project.getName());
		}

		// Only open and apply are handled. All other events report success without doing anything.
		switch (event) {
			case EVENT_OPEN:
				return open(tc, configuration, holder, option, extraArgument);
			case EVENT_APPLY:
				return apply(configuration, holder, option, extraArgument);
		}

		return true;
	}

	/**
	 * Handle open
	 * 
	 * @param tc
	 * @param config
	 * @param holder
	 * @param option
	 * @param extraArgument
	 * @return
	 */
	private boolean open(TargetConfig tc, IBuildObject config, IHoldsOptions holder, IOption option, String extraArgument) {
		// Opening performs the same copy as applying. The target configuration is not used.
		return apply(config, holder, option, extraArgument);
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.cdt.managedbuilder.core.ManagedOptionValueHandler#isDefaultValue(org.eclipse.cdt.managedbuilder.core.IBuildObject, org.eclipse.cdt.managedbuilder.core.IHoldsOptions, org.eclipse.cdt.managedbuilder.core.IOption, java.lang.String)
	 */
	@Override
	public boolean isDefaultValue(IBuildObject configuration, IHoldsOptions holder, IOption option, String extraArgument) {

		// Performs the same copy as apply, then compares the value with its default. A failing
		// setValue gives false.
		try {
			if (holder instanceof ITool) {
				ITool tool = (ITool) holder;
				
				// When no option is returned, nothing is written and the value is still
				// compared.
				IOption optionToSet = tool.getOptionToSet(option, false);
				if (optionToSet != null) {
					optionToSet.setValue(option.getValue());
				}
			}

		} catch (BuildException e) {
			Activator.getDefault().log(e);
			return false;
		}

		return super.isDefaultValue(configuration, holder, option, extraArgument);
	}

	/**
	 * Applies the option value to the tool's option
	 * 
	 * @param configuration
	 * @param holder
	 * @param option
	 * @param extraArgument
	 * 
	 * @return
	 */
	private boolean apply(IBuildObject configuration, IHoldsOptions holder, IOption option, String extraArgument) {

		// Copies the edited value into the tool's own option. A BuildException is logged and
		// reported as false.
		try {
			if (holder instanceof ITool) {
				ITool tool = (ITool) holder;
				
				IOption optionToSet = tool.getOptionToSet(option, false);
				if (optionToSet != null) {
					optionToSet.setValue(option.getValue());
				}
			}
 
		} catch (BuildException e) {
			Activator.getDefault().log(e);
			return false;
		}

		return true;
	}

}
