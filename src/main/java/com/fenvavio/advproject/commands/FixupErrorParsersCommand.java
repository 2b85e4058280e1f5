/*
 * Resets the error parser list of every build configuration in the selected C/C++ projects to the
 * list declared by this plugin's executable project type. The constructor reads that list once
 * from the managed build extension registry into errorParsers. Each later execute writes the same
 * array into each configuration of each selected project. It then saves the project description so
 * that the change takes effect.
 */
package com.fenvavio.advproject.commands;

import com.fenvavio.advproject.Activator;

import java.util.Iterator;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICBuildSetting;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

public class FixupErrorParsersCommand extends AbstractHandler {
	/**
	 * Stays null if the registry contains no matching configuration with an errorParsers
	 * attribute.
	 */
	private String[] errorParsers;
	
	private static final String ERROR_PARSERS = "errorParsers";

	private static final String EXTENSION_POINT_ID = "org.eclipse.cdt.managedbuilder.core.buildDefinitions";
	private static final String PROJECT_TYPE_EXE = "com.fenvavio.advproject.projecttype.exe";
	private static final String CONFIGURATION = "configuration";
	private static final String ID = "id";
	private static final String PROJECT_TYPE = "projectType";
	
	/**
	 * The ids are looked up when the handler is built, so extensions added later are not seen by
	 * this instance.
	 */
	public FixupErrorParsersCommand() {
		setupErrorParserIds();
	}
	
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindow(event);
		IWorkbenchPage page = window.getActivePage();
		ISelection selection = page.getSelection();
		if((selection != null) && (selection instanceof IStructuredSelection)) {
			IStructuredSelection strucSelection = (IStructuredSelection) selection;
			for (Iterator<Object> iterator = strucSelection.iterator(); iterator.hasNext();) {
				Object element = iterator.next();
				// Only project elements are handled; other selected items are ignored.
				if (element instanceof IProject) {
					IProject project = (IProject)element;
					fixupErrorParsers(project);
				}
			}
		}
		return null;
	}

	private void fixupErrorParsers(IProject project) {
		ICProjectDescription pDesc = CoreModel.getDefault().getProjectDescription(project);
		ICConfigurationDescription[] cfgDescs = null;
		// A project with no C/C++ description yields null and is left unchanged.
		cfgDescs = pDesc == null ? null : pDesc.getConfigurations();
		if (cfgDescs != null) {
			for (ICConfigurationDescription srcCfgDesc : cfgDescs) {
				ICBuildSetting buildSetting = srcCfgDesc.getBuildSetting();
				// Every configuration gets the same shared array instead of its own list.
				buildSetting.setErrorParserIDs(errorParsers);
			}
			try {
				// Changes take effect only once the description is written back. A failure here is
				// reported.
				CoreModel.getDefault().setProjectDescription(project, pDesc);
			} catch (CoreException e) {
				Activator.getDefault().reportException(e);
			}
		}
	}	

    private void setupErrorParserIds() {
		// Take the error parser ids from the first configuration of the exe project type that declares them
		IExtensionRegistry reg = Platform.getExtensionRegistry();
        IConfigurationElement[] extensions = reg.getConfigurationElementsFor(EXTENSION_POINT_ID);
        for (IConfigurationElement element : extensions) {
        	if (element.getName().equalsIgnoreCase(PROJECT_TYPE)) {
        		// The project type id is compared without regard to case.
        		if (element.getAttribute(ID).equalsIgnoreCase(PROJECT_TYPE_EXE)) {
        			IConfigurationElement[] kids = element.getChildren(CONFIGURATION);
        			for (IConfigurationElement kid:kids) {
        				String errorParsers = kid.getAttribute(ERROR_PARSERS);
        				if (errorParsers != null) {
        					// A semicolon-separated value such as a;b becomes the two ids a and b.
        					this.errorParsers = errorParsers.split(";");
        					// The break leaves only the child loop, so a later matching
        					// projectType element can still replace the list.
        					break;
        				}
        			}
        		}
        	}
        }
    }

}
