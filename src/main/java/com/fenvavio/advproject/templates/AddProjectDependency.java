package com.fenvavio.advproject.templates;

import com.fenvavio.utils.general.Reporter;

import org.eclipse.cdt.core.templateengine.TemplateCore;
import org.eclipse.cdt.core.templateengine.process.ProcessArgument;
import org.eclipse.cdt.core.templateengine.process.ProcessFailureException;
import org.eclipse.cdt.core.templateengine.process.ProcessRunner;
import org.eclipse.cdt.core.templateengine.process.processes.Messages;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * Template process that makes one project reference another. Arguments by position: 0 is the new
 * project name, 1 the enabled flag, 2 the dependency name, 3 extra message text.
 */
public class AddProjectDependency extends ProcessRunner  {
	
	/**
	 * %1$s is the new project, %2$s the missing dependency, and %3$s the extra message, which may
	 * be empty.
	 */
	private static final String STANDARD_ERROR_TEXT = "New project '%1$s' has a dependency on '%2$s' but it was not found in the workspace.\n\n'%1$s' will be created, but will not build correctly until the required project is imported/created in the workspace.\n\n%3$s\n";
	
	/**
	 * Locate a project in the workspace
	 * 
	 * @param targetProjectName Name of project to find
	 * @return Reference to IProject or null
	 */
	protected IProject findProject(final String targetProjectName) {
		IWorkspaceRoot wroot = ResourcesPlugin.getWorkspace().getRoot();
		IProject[] projects = wroot.getProjects();
		
		for (int i=0; i < projects.length; i++) {
			// The match is exact and case sensitive.
			if (projects[i].getName().equals(targetProjectName)) {
				return projects[i];
			}
		}
		
		return null;
	}
	
	/**
	 * Add each target project as a project reference of the source project
	 * 
	 * @param srcProject
	 * @param targetProjects
	 * @param monitor
	 */
	private void setDependencies(final IProject srcProject, final IProject[] targetProjects, final IProgressMonitor monitor) throws ProcessFailureException {
		// add the target project as a project reference of the source project
	    for (int i = 0; i < targetProjects.length; i++) {
	        IProject targetProject = targetProjects[i];
		    // A failure for one target fails the process.
		    try {
		    	IProjectDescription desc = srcProject.getDescription();
		    	IProject[] references = desc.getReferencedProjects();
		    	// The target is added after the existing references. A project that is already
		    	// referenced is added again, not skipped.
		    	IProject[] newReferences = new IProject[references.length+1];
		    	System.arraycopy(references, 0, newReferences, 0, references.length);
		    	newReferences[references.length] = targetProject;
		    	desc.setReferencedProjects(newReferences);
		    	srcProject.setDescription(desc, monitor);
		    }
		    catch (CoreException e) {
		    	throw new ProcessFailureException(e.getMessage(), e);
		    }
	    }
	}
	
	/* (Non-Javadoc)
	 * @see org.eclipse.cdt.core.templateengine.process.ProcessRunner#process(org.eclipse.cdt.core.templateengine.TemplateCore, org.eclipse.cdt.core.templateengine.process.ProcessArgument[], java.lang.String, org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	public void process(TemplateCore template, ProcessArgument[] args, String processId, IProgressMonitor monitor)
			throws ProcessFailureException {
		try {
			// Is the property enabled?
			boolean isEnabled = Boolean.parseBoolean(args[1].getSimpleValue());
			// Any value other than "true" in any case, null included, counts as disabled.
			if (!isEnabled) {
				return;
			}
			
			String projectName = args[0].getSimpleValue();
			String dependencyProjectName = args[2].getSimpleValue();
			String errorMessage = args[3].getSimpleValue();
			
			// If no error message then use empty text
			if (null == errorMessage || errorMessage.trim().isEmpty()) {
				// Blank or missing text becomes empty, so the third format slot prints nothing
				// instead of "null".
				errorMessage = new String();
			}
			
			IProject targetProject = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
			IProject dependencyProject = findProject(dependencyProjectName);
			
			// Error that we are unable to locate the dependency project
			if (null == dependencyProject) {
				// Show a message of the error
				String errMsg = String.format(STANDARD_ERROR_TEXT, projectName, dependencyProjectName, errorMessage);
				// A missing dependency only shows a message. The process does not fail, so the new
				// project is still created.
				Reporter.showMessageBox(this.getClass().getSimpleName(), errMsg, IStatus.ERROR);
				return;
			}
			
			setDependencies(targetProject, new IProject[]{dependencyProject}, monitor);
			
		} catch (Exception e) {
			// Any failure, including a missing argument, is rethrown as ProcessFailureException.
			String errMsg = Messages.getString("CreateSourceFolder.2") + e.getMessage(); //$NON-NLS-1$
			throw new ProcessFailureException(errMsg, e);
		}
	}
}
