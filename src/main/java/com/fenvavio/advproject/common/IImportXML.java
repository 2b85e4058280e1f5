/*
 * Contract for an importer that applies project settings from an XML file or string, with variable
 * values, to a project. Callers call init with the project name first and dispose when done.
 */
package com.fenvavio.advproject.common;

import java.io.File;
import java.util.Properties;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IImportXML {
	public void init(String projectName);
	public void dispose();
	public void processXMLimport(File xml, IProgressMonitor monitor) throws Exception;
	public void configureProjectSettings(File xml, Properties values, IProgressMonitor monitor)  throws Exception;
	public void configureProjectSettings(String source, Properties values, IProgressMonitor monitor)  throws Exception;

}
