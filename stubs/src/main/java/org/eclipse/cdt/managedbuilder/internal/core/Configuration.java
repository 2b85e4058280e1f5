// Stands in for CDT, which no registry serves.
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.List;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

/**
 * A configuration of a managed project, made from a configuration element; its id is that of the
 * CDT configuration description it belongs to.
 */
public class Configuration implements IConfiguration {
	/** The nature of C++ projects. */
	public static final String CC_NATURE = "org.eclipse.cdt.core.ccnature"; //$NON-NLS-1$

	private final ManagedProject managedProject;
	private final IConfigurationElement element;
	private final String id;
	private final ToolChain toolChain;
	private String prebuildStep;
	private String postbuildStep;
	private boolean rebuild = true;

	Configuration(ManagedProject managedProject, IConfigurationElement element) {
		this.managedProject = managedProject;
		this.element = element;
		id = BuildDefinitions.newId(element.getAttribute("id")); //$NON-NLS-1$
		prebuildStep = getAttribute("prebuildStep", ""); //$NON-NLS-1$ //$NON-NLS-2$
		postbuildStep = getAttribute("postbuildStep", ""); //$NON-NLS-1$ //$NON-NLS-2$
		toolChain = new ToolChain(this, element.getChildren("toolChain")[0]); //$NON-NLS-1$
	}

	/** The attribute of the configuration element or its superclasses, or the fallback. */
	public String getAttribute(String name, String fallback) {
		String value = BuildDefinitions.attribute(element, name);
		return value != null ? value : fallback;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getBaseId() {
		return element.getAttribute("id"); //$NON-NLS-1$
	}

	@Override
	public String getName() {
		return getAttribute("name", id); //$NON-NLS-1$
	}

	@Override
	public IResource getOwner() {
		return managedProject.getOwner();
	}

	@Override
	public ITool[] getTools() {
		return toolChain.tools.toArray(new ITool[0]);
	}

	@Override
	public ITool[] getFilteredTools() {
		boolean cpp;
		try {
			cpp = ((IProject) getOwner()).hasNature(CC_NATURE);
		} catch (CoreException e) {
			cpp = false;
		}
		int hidden = cpp ? ITool.FILTER_C : ITool.FILTER_CC;
		return toolChain.tools.stream().filter(t -> t.getNatureFilter() != hidden).toArray(ITool[]::new);
	}

	@Override
	public ITool getTargetTool() {
		String targets = toolChain.getAttribute("targetTool"); //$NON-NLS-1$
		List<ITool> tools = List.of(getFilteredTools());
		for (String target : targets == null ? new String[0] : targets.split(";")) { //$NON-NLS-1$
			for (ITool tool : tools) {
				if (((Tool) tool).extendsId(target.trim())) {
					return tool;
				}
			}
		}
		return null;
	}

	@Override
	public ITool calculateTargetTool() {
		// In this stub only the tool chain's targetTool attribute decides the result, as in
		// getTargetTool; CDT's calculateTargetTool also falls back to a tool whose output
		// extension matches the artifact extension when no target tool is named.
		return getTargetTool();
	}

	@Override
	public String getArtifactName() {
		return getAttribute("artifactName", "${ProjName}"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public String getArtifactExtension() {
		return getAttribute("artifactExtension", ""); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public String getPrebuildStep() {
		return prebuildStep;
	}

	@Override
	public void setPrebuildStep(String step) {
		prebuildStep = step;
	}

	@Override
	public String getPostbuildStep() {
		return postbuildStep;
	}

	@Override
	public void setPostbuildStep(String step) {
		postbuildStep = step;
	}

	@Override
	public void setRebuildState(boolean rebuild) {
		this.rebuild = rebuild;
	}

	@Override
	public boolean needsRebuild() {
		return rebuild;
	}

	@Override
	public String toString() {
		return getName();
	}
}
