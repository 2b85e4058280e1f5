// Stands in for CDT, which no registry serves.
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.core.resources.IResource;

/**
 * A build configuration of a managed project: its tool chain, tools, artefact and build steps.
 */
public interface IConfiguration extends IBuildObject {
	/** The project. */
	IResource getOwner();

	ITool[] getTools();

	/** The tools shown for the project's nature (C or C++). */
	ITool[] getFilteredTools();

	/** The tool named by the tool chain's targetTool; null when none. */
	ITool getTargetTool();

	ITool calculateTargetTool();

	String getArtifactName();

	String getArtifactExtension();

	String getPrebuildStep();

	void setPrebuildStep(String step);

	String getPostbuildStep();

	void setPostbuildStep(String step);

	void setRebuildState(boolean rebuild);

	boolean needsRebuild();
}
