/*
 * Lets MCU wizard pages read and write properties and reach the shell and target configuration.
 */
package com.fenvavio.advproject.common;

import com.fenvavio.config.database.TargetConfig;

import org.eclipse.swt.widgets.Shell;

public interface IMCUPageCallbacks {
	String getProperty(String key);
	void setProperty(String key, String value);
	Shell getShell();

	TargetConfig getTargetConfig();
}
