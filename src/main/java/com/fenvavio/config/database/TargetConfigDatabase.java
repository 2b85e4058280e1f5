package com.fenvavio.config.database;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;

import com.fenvavio.utils.general.Reporter;

/**
 * The registered target configurations, one per project name. A project's configuration is
 * loaded from its storage the first time it is asked for.
 */
public class TargetConfigDatabase {

	private static TargetConfigDatabase instance;

	private final Map<String, TargetConfig> configs = new HashMap<>();

	public static synchronized TargetConfigDatabase getDefault() {
		if (instance == null) {
			instance = new TargetConfigDatabase();
		}
		return instance;
	}

	/** The configuration of the project of that name, or null when it has no part. */
	public synchronized TargetConfig findTargetConfig(String projectName) {
		if (projectName == null) {
			return null;
		}
		TargetConfig tc = configs.get(projectName);
		if (tc == null) {
			IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
			if (project.isAccessible()) {
				try {
					tc = new TargetConfig(project);
					if (tc.isGeneric()) {
						return null;
					}
					configs.put(projectName, tc);
				} catch (Exception e) {
					Reporter.log(e);
					return null;
				}
			}
		}
		return tc;
	}

	/**
	 * Registers a configuration.
	 *
	 * @throws Exception when it has no project, or another configuration is registered for it
	 */
	public synchronized void add(TargetConfig tc) throws Exception {
		if (tc.getProjectName() == null) {
			throw new Exception("Target configuration without project"); //$NON-NLS-1$
		}
		TargetConfig old = configs.get(tc.getProjectName());
		if (old != null && old != tc) {
			throw new Exception("A target configuration is registered for " + tc.getProjectName()); //$NON-NLS-1$
		}
		configs.put(tc.getProjectName(), tc);
	}

	/** Registers a configuration in place of the project's current one. */
	synchronized void put(TargetConfig tc) {
		configs.put(tc.getProjectName(), tc);
	}

	public synchronized void remove(TargetConfig tc) {
		if (tc != null && tc.getProjectName() != null) {
			configs.remove(tc.getProjectName(), tc);
		}
	}
}
