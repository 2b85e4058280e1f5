// Stands in for CDT, which no registry serves.
package org.eclipse.cdt.make.core;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.make.core.scannerconfig.IDiscoveredPathManager;
import org.eclipse.cdt.make.core.scannerconfig.InfoContext;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;

/**
 * The make core: its discovery manager keeps the discovered scanner info per project and context in memory.
 */
public class MakeCorePlugin {
	private static final MakeCorePlugin INSTANCE = new MakeCorePlugin();

	private final DiscoveredPathManager discoveryManager = new DiscoveredPathManager();

	public static MakeCorePlugin getDefault() {
		return INSTANCE;
	}

	public IDiscoveredPathManager getDiscoveryManager() {
		return discoveryManager;
	}

	public static void log(CoreException e) {
		Platform.getLog(MakeCorePlugin.class).log(e.getStatus());
	}

	/** Discovered info of a project: include paths with their visibility, and symbols. */
	private static final class PathInfo implements IDiscoveredPathManager.IPerProjectDiscoveredPathInfo {
		private LinkedHashMap<String, Boolean> includeMap = new LinkedHashMap<>();
		private LinkedHashMap<String, String> symbolMap = new LinkedHashMap<>();

		@Override
		public IPath[] getIncludePaths() {
			return includeMap.entrySet().stream().filter(Map.Entry::getValue)
					.map(e -> Path.fromPortableString(e.getKey())).toArray(IPath[]::new);
		}

		@Override
		public Map<String, String> getSymbols() {
			return new LinkedHashMap<>(symbolMap);
		}

		@Override
		public void setIncludeMap(LinkedHashMap<String, Boolean> includeMap) {
			this.includeMap = new LinkedHashMap<>(includeMap);
		}

		@Override
		public void setSymbolMap(LinkedHashMap<String, String> symbolMap) {
			this.symbolMap = new LinkedHashMap<>(symbolMap);
		}
	}

	private static final class DiscoveredPathManager implements IDiscoveredPathManager {
		private final Map<InfoContext, IDiscoveredPathInfo> infos = new HashMap<>();

		@Override
		public synchronized IDiscoveredPathInfo getDiscoveredInfo(IProject project, InfoContext context) {
			return infos.computeIfAbsent(context, c -> new PathInfo());
		}

		@Override
		public synchronized void updateDiscoveredInfo(InfoContext context, IDiscoveredPathInfo info,
				boolean updateContainer, List<IResource> changedResources) {
			// This stub ignores updateContainer and changedResources and keeps the info only in
			// memory; CDT also stores the info and, when updateContainer is set, updates the
			// project's discovered-paths container.
			infos.put(context, info);
		}
	}
}
