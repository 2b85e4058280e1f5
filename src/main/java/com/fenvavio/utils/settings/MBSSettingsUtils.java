package com.fenvavio.utils.settings;

import com.fenvavio.utils.general.WSBuildState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Edits the managed build settings of a project's configurations: given a project name, all its
 * configurations; given a configuration id, that configuration only.
 */
public class MBSSettingsUtils {

	/** setOptionValue mode: add the values missing from a list option. */
	private static final int MODE_APPEND = 1;
	private static final String SEPARATOR = "_"; //$NON-NLS-1$
	/** Characters that a file name may not hold (and white space). */
	private static final String NOT_IN_FILE_NAME = "[\\s\\\\/:*?\"<>|]"; //$NON-NLS-1$

	private final WSBuildState buildState = new WSBuildState();
	private IProject project;
	private final List<IConfiguration> configurations = new ArrayList<>();

	public MBSSettingsUtils(String projectNameOrConfigurationId) {
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		IProject named = root.getProject(projectNameOrConfigurationId);
		for (IProject candidate : named.exists() ? new IProject[] { named } : root.getProjects()) {
			IManagedBuildInfo info = candidate.isOpen() ? ManagedBuildManager.getBuildInfo(candidate) : null;
			if (info == null || info.getManagedProject() == null) {
				continue;
			}
			for (IConfiguration config : info.getManagedProject().getConfigurations()) {
				if (candidate == named || config.getId().equals(projectNameOrConfigurationId)) {
					configurations.add(config);
					project = candidate;
				}
			}
		}
	}

	/**
	 * A file base name made of the two parts (joined by "_" when separate is true), with the
	 * characters a file name may not hold turned into "_"; ${...} variables are kept.
	 */
	public static String mapName(String base, String suffix, boolean separate) {
		String name = separate ? base + SEPARATOR + suffix : base + suffix;
		return name.replaceAll(NOT_IN_FILE_NAME, SEPARATOR);
	}

	/**
	 * Sets the workspace's automatic build and returns its previous state.
	 */
	public boolean setAutoBuild(boolean autoBuild) {
		return buildState.setAutoBuild(autoBuild);
	}

	/**
	 * Sets the option (by id or superclass id) in every tool of the configurations that has it. A
	 * list option gets the values, appended to its own in {@link #MODE_APPEND}; any other option gets
	 * valueId (or the first value), a boolean one its truth. Options are set per configuration: a
	 * resource path is refused.
	 *
	 * @throws BuildException when a resource path is given or no configuration has the option
	 */
	public void setOptionValue(String optionId, String[] values, String valueId, String resPath, int mode)
			throws BuildException {
		if (resPath != null) {
			throw new BuildException("Options are set per configuration, not for " + resPath); //$NON-NLS-1$
		}
		boolean found = false;
		for (IConfiguration config : configurations) {
			for (ITool tool : config.getTools()) {
				IOption option = tool.getOptionBySuperClassId(optionId);
				if (option == null) {
					option = tool.getOptionById(optionId);
				}
				if (option == null) {
					continue;
				}
				found = true;
				Object current = option.getValue();
				if (current instanceof List<?> || current instanceof String[]) {
					List<String> list = new ArrayList<>();
					if (mode == MODE_APPEND) {
						for (Object value : current instanceof String[] ? Arrays.asList((String[]) current) : (List<?>) current) {
							list.add(String.valueOf(value));
						}
					}
					for (String value : values) {
						if (!list.contains(value)) {
							list.add(value);
						}
					}
					ManagedBuildManager.setOption(config, tool, option, list.toArray(new String[0]));
				} else {
					String value = valueId != null ? valueId : values.length > 0 ? values[0] : ""; //$NON-NLS-1$
					if (current instanceof Boolean) {
						ManagedBuildManager.setOption(config, tool, option, Boolean.parseBoolean(value));
					} else {
						ManagedBuildManager.setOption(config, tool, option, value);
					}
				}
			}
		}
		if (!found) {
			throw new BuildException("Option not found: " + optionId); //$NON-NLS-1$
		}
	}

	/**
	 * Creates the folder (and its parents) in the project. The configurations build every source
	 * under the project, so the new folder is a source folder of each.
	 *
	 * @throws BuildException when there is no project or the folder cannot be made
	 */
	public void createSourceFolder(String folderPath, IProgressMonitor monitor) throws BuildException {
		if (project == null) {
			throw new BuildException("No managed project for the source folder " + folderPath); //$NON-NLS-1$
		}
		try {
			createFolder(project.getFolder(folderPath), monitor);
		} catch (CoreException e) {
			throw new BuildException(e.getMessage());
		}
	}

	private static void createFolder(IFolder folder, IProgressMonitor monitor) throws CoreException {
		if (!folder.exists()) {
			if (folder.getParent() instanceof IFolder) {
				createFolder((IFolder) folder.getParent(), monitor);
			}
			folder.create(true, true, monitor);
		}
	}

	/**
	 * Saves the project's build settings.
	 */
	public void save() {
		if (project != null) {
			ManagedBuildManager.saveBuildInfo(project, true);
		}
	}
}
