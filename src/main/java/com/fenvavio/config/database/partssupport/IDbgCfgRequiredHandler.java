package com.fenvavio.config.database.partssupport;

import java.util.ArrayList;
import java.util.Properties;

import org.eclipse.debug.core.ILaunchConfiguration;

/**
 * Handles what a debug configuration needs and the launch lacks.
 */
public interface IDbgCfgRequiredHandler {

	/**
	 * @param missingList one Properties per missing item
	 * @return true when the missing items were handled
	 */
	boolean handleMissingRequired(ILaunchConfiguration configuration, ArrayList<Properties> missingList);
}
