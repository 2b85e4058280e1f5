// Stands in for CDT, which no registry serves.
package org.eclipse.cdt.make.internal.core.scannerconfig2;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.make.core.MakeCorePlugin;
import org.eclipse.cdt.make.core.scannerconfig.IDiscoveredPathManager;
import org.eclipse.cdt.make.core.scannerconfig.IDiscoveredPathManager.IDiscoveredPathInfo;
import org.eclipse.cdt.make.core.scannerconfig.InfoContext;
import org.eclipse.cdt.make.core.scannerconfig.ScannerInfoTypes;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Collects the include paths and symbols that providers discover for a project, and hands them to
 * the discovery manager on update.
 */
public class PerProjectSICollector {
	protected IProject project;
	protected InfoContext context;
	private final Set<String> includePaths = new LinkedHashSet<>();
	private final LinkedHashMap<String, String> symbols = new LinkedHashMap<>();

	public void setProject(IProject project) {
		this.project = project;
		this.context = new InfoContext(project, null);
	}

	/** Adds include paths and symbol definitions ("NAME" or "NAME=VALUE") found for the resource. */
	public synchronized void contributeToScannerConfig(Object resource, Map<ScannerInfoTypes, List<String>> scannerInfo) {
		includePaths.addAll(scannerInfo.getOrDefault(ScannerInfoTypes.INCLUDE_PATHS, List.of()));
		for (String def : scannerInfo.getOrDefault(ScannerInfoTypes.SYMBOL_DEFINITIONS, List.of())) {
			int eq = def.indexOf('=');
			symbols.put(eq < 0 ? def : def.substring(0, eq), eq < 0 ? "" : def.substring(eq + 1)); //$NON-NLS-1$
		}
	}

	/** Makes the collected paths (all visible) and symbols the project's discovered info. */
	public synchronized void updateScannerConfiguration(IProgressMonitor monitor) throws CoreException {
		IDiscoveredPathManager manager = MakeCorePlugin.getDefault().getDiscoveryManager();
		IDiscoveredPathInfo info = manager.getDiscoveredInfo(project, context);
		if (info instanceof IDiscoveredPathManager.IPerProjectDiscoveredPathInfo) {
			IDiscoveredPathManager.IPerProjectDiscoveredPathInfo projectInfo = (IDiscoveredPathManager.IPerProjectDiscoveredPathInfo) info;
			LinkedHashMap<String, Boolean> includeMap = new LinkedHashMap<>();
			includePaths.forEach(p -> includeMap.put(p, Boolean.TRUE));
			projectInfo.setIncludeMap(includeMap);
			projectInfo.setSymbolMap(symbols);
			manager.updateDiscoveredInfo(context, projectInfo, context.isDefaultContext(), List.<IResource>of(project));
		}
		monitor.worked(50);
	}
}
