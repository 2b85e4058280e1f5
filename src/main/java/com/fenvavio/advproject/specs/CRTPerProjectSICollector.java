package com.fenvavio.advproject.specs;

import com.fenvavio.advproject.Activator;
import com.fenvavio.utils.general.Utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.make.core.MakeCorePlugin;
import org.eclipse.cdt.make.core.scannerconfig.IDiscoveredPathManager;
import org.eclipse.cdt.make.internal.core.scannerconfig2.PerProjectSICollector;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Sets which discovered include paths are visible, based on the project's library type.
 */
public class CRTPerProjectSICollector extends PerProjectSICollector {
	private static final String ARM_NONE_EABI = "arm-none-eabi";
	/**
	 * Case-insensitive. It matches a path containing the install home followed later by
	 * "arm-none-eabi", for example "<home>/tools/arm-none-eabi/include".
	 */
	private static final String TOOLS_ARM_NONE_EABI = String.format("(?i)%s.*%s.*", Utils.getInstallHome().toPortableString(), ARM_NONE_EABI);
	private static final Pattern TOOLS_ARM_NONE_EABI_PATTERN = Pattern.compile(TOOLS_ARM_NONE_EABI);


	/**
	 * The main method which does the work
	 */
	@Override
	public synchronized void updateScannerConfiguration(IProgressMonitor monitor) throws CoreException {
		// Before running, invoke parent's checks
		super.updateScannerConfiguration(monitor);

		// Fetch per-project paths
		IDiscoveredPathManager.IDiscoveredPathInfo pathInfo = MakeCorePlugin.getDefault().getDiscoveryManager().getDiscoveredInfo(project, context);
		// Only per-project discovery info gets the visibility map; other kinds are only traced.
		if(pathInfo instanceof IDiscoveredPathManager.IPerProjectDiscoveredPathInfo){

			// Get the type of managed projects
			String libType = CRTSpecsUtils.getLibraryType(project);
			// This comparison is case-sensitive. The library type is null for unmanaged or make
			// projects, which makes isRedlib false.
			final boolean isRedlib = CRTSpecsUtils.LIBTYPE_REDLIB.equals(libType);

			// Get per project paths
			IDiscoveredPathManager.IPerProjectDiscoveredPathInfo projectPathInfo = (IDiscoveredPathManager.IPerProjectDiscoveredPathInfo) pathInfo;

			// Set visibility of each existing include path by library type
			LinkedHashMap<String, Boolean> newPersistedIncludes = new LinkedHashMap<String, Boolean>();
			// Paths missing on disk are skipped, so they are left out of the new map. The
			// LinkedHashMap keeps the original include order.
			for (IPath includePath : projectPathInfo.getIncludePaths())
			{
				// Perform a preliminary check if the include path actually exists...
				if (!includePath.toFile().exists())
				{
					// It does not; skip it.
					continue;
				}

				// The includePath exists so get the path for external setting
				final String path = includePath.toPortableString();

				// Generate path match pattern
				final Matcher m = TOOLS_ARM_NONE_EABI_PATTERN.matcher(path);

				// Evaluate the match and project type
				boolean makeVis;
				// Redlib projects see only the toolchain paths under the install home, and all
				// other projects have exactly those paths hidden.
				if(isRedlib)
				{
					// Redlib project: only matching paths are visible
					makeVis = m.matches();
				}
				else
				{
					// Other projects: matching paths are hidden
					makeVis = !m.matches();
				}

				// Mask in or out
				newPersistedIncludes.put(path, makeVis);
			}

			// Store the include visibility map
			projectPathInfo.setIncludeMap(newPersistedIncludes);

			/* Place the updated per project info into the discovery manager */
			try
			{
				List<IResource> resourceDelta = new ArrayList<IResource>(1);
				// The update is limited to this project.
				resourceDelta.add(project);
				MakeCorePlugin.getDefault().getDiscoveryManager().updateDiscoveredInfo(context, projectPathInfo, context.isDefaultContext(), resourceDelta);
				monitor.worked(50);
			}
			catch (CoreException e)
			{
				// Failures are logged and not rethrown. In that case the monitor is not advanced.
				MakeCorePlugin.log(e);
			}
		}
		else
		{
			Activator.getDefault().trace("x");
		}
	}
}
