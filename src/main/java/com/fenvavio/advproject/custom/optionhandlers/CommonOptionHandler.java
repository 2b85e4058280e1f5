package com.fenvavio.advproject.custom.optionhandlers;

import com.fenvavio.advproject.Activator;
import com.fenvavio.advproject.custom.OptionHandlerUtils;

import org.eclipse.cdt.managedbuilder.core.IBuildObject;
import org.eclipse.cdt.managedbuilder.core.IHoldsOptions;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedOptionValueHandler;

/** Common Option User Action Handler */
public class CommonOptionHandler extends ManagedOptionValueHandler {

	/**
	 * Reported when a non-tool holder reaches handleValue; that call then returns false without
	 * dispatching the event.
	 */
	private static final String ERR_NOT_TOOL = "Internal: holder is not a tool";

	/**
	 * Handle apply event
	 *
	 * @param config
	 * @param tool
	 * @param option
	 * @param newValue
	 * @return
	 */
	protected boolean handleApply(IBuildObject config, ITool tool, IOption option, String newValue) {
        // Protected, unlike the other handlers, so subclasses can override apply handling. The
        // result becomes the return value of handleValue.
        return false;
    }

	/**
	 * Handle close event
	 *
	 * @param config
	 * @param tool
	 * @param option
	 * @param newValue
	 * @return
	 */
    private boolean handleClose(IBuildObject config, ITool tool, IOption option, String newValue) {
		return true;
	}

    /**
     * Handle the load event
     *
     * @param config
     * @param tool
     * @param option
     * @param newValue
     * @return
     */
    private boolean handleLoad(IBuildObject config, ITool tool, IOption option, String newValue){
        return false;
    }

    /**
     * Handle option open event
     *
     * @param config
     * @param tool
     * @param option
     * @param newValue
     * @return
     */
    private boolean handleOpen(IBuildObject config, ITool tool, IOption option, String newValue) {
		return true;
	}

    /**
     * Handle the set default event, when the default button is pressed on the options
     *
     * @param config
     * @param tool
     * @param option
     * @param newValue
     * @return
     */
    private boolean handleSetDefault(IBuildObject config, ITool tool, IOption option, String newValue){
        return false;
    }

    /**
     * Handles events for options
     *
     * @param config Config that holds the option
     * @param holder Tool or tool chain, etc. holding the option
     * @param option Option being handled
     * @param event Event being triggered
     * @return true if value okay, otherwise false
     */
	@Override
	public boolean handleValue(IBuildObject config, IHoldsOptions holder, IOption option, String newValue, int event) {

		// Called first so the base handler's result is ready for the default branch.
		boolean defaultReturn = super.handleValue(config, holder, option, newValue, event);

		ITool tool = null;

		// We handle these holders only
		if(holder instanceof ITool){
			tool = (ITool)holder;
		}
		else{
			Activator.getDefault().reportError(ERR_NOT_TOOL);
			// Rejects the value before any event handler runs.
			return false;
		}

		// Call the internal handlers
		switch (event) {
			case EVENT_OPEN:
				OptionHandlerUtils.printInfo("EVENT_OPEN", config, tool, option, newValue);
				return handleOpen(config, tool, option, newValue);

			case EVENT_CLOSE:
				OptionHandlerUtils.printInfo("EVENT_CLOSE", config, tool, option, newValue);
				return handleClose(config, tool, option, newValue);

			case EVENT_SETDEFAULT:
				OptionHandlerUtils.printInfo("EVENT_SETDEFAULT", config, tool, option, newValue);
                return handleSetDefault(config, tool, option, newValue);

			case EVENT_APPLY:
				OptionHandlerUtils.printInfo("EVENT_APPLY", config, tool, option, newValue);
				return handleApply(config, tool, option, newValue);

			case EVENT_LOAD:
                OptionHandlerUtils.printInfo("EVENT_LOAD", config, tool, option, newValue);
                return handleLoad(config, tool, option, newValue);


            default:
                OptionHandlerUtils.printInfo("default", config, tool, option, newValue);
				// Events without a handler here keep the base class's result.
				return defaultReturn;
		}
	}


}
