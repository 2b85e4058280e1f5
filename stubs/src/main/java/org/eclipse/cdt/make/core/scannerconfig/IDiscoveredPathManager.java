// Stands in for CDT, which no registry serves.
package org.eclipse.cdt.make.core.scannerconfig;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

/**
 * Keeps the discovered include paths and symbols of each project and context.
 */
public interface IDiscoveredPathManager {
	/** Discovered scanner info of a project. */
	interface IDiscoveredPathInfo {
		/** The include paths shown to the build (those marked visible). */
		IPath[] getIncludePaths();

		/** Symbol names mapped to their values. */
		Map<String, String> getSymbols();
	}

	/** Discovered info of a whole project, with each include path's visibility. */
	interface IPerProjectDiscoveredPathInfo extends IDiscoveredPathInfo {
		/** Sets the include paths (portable strings), each mapped to whether it is visible. */
		void setIncludeMap(LinkedHashMap<String, Boolean> includeMap);

		void setSymbolMap(LinkedHashMap<String, String> symbolMap);
	}

	/** The info kept for the project and context; an empty one when there is none yet. */
	IDiscoveredPathInfo getDiscoveredInfo(IProject project, InfoContext context) throws CoreException;

	/** Keeps the info for the context. */
	void updateDiscoveredInfo(InfoContext context, IDiscoveredPathInfo info, boolean updateContainer,
			List<IResource> changedResources) throws CoreException;
}
