// Stands in for CDT, which no registry serves.
package org.eclipse.cdt.managedbuilder.core;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.cdt.core.language.settings.providers.ILanguageSettingsProvidersKeeper;
import org.eclipse.cdt.core.language.settings.providers.LanguageSettingsManager;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.internal.core.BuildDefinitions;
import org.eclipse.cdt.managedbuilder.internal.core.Configuration;
import org.eclipse.cdt.managedbuilder.internal.core.ManagedProject;
import org.eclipse.cdt.managedbuilder.internal.core.Option;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.core.runtime.Status;

/**
 * Entry to the managed build model: the build info of projects, their configurations, and the
 * setting of option values with their value handlers.
 */
public class ManagedBuildManager {
	private static final String C_NATURE = "org.eclipse.cdt.core.cnature"; //$NON-NLS-1$
	private static final String MANAGED_NATURE = "org.eclipse.cdt.managedbuilder.core.managedBuildNature"; //$NON-NLS-1$
	private static final String SEPARATOR = ";"; //$NON-NLS-1$
	private static final Map<IProject, ManagedProject> PROJECTS = new ConcurrentHashMap<>();
	/** The name a project's build info is kept under, marked on the project: the mark moves with it, as its .cproject does. */
	private static final QualifiedName KEPT_AS = new QualifiedName("org.eclipse.cdt.managedbuilder.core", "keptAs"); //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * Makes the open project a managed C (or C++) project of the contributed project type, as the
	 * new-project wizard does: adds the natures (declared in plugin.xml), creates one CDT
	 * configuration per contributed configuration (error parsers and language-settings providers
	 * from its attributes), sends EVENT_OPEN to the option value handlers and applies the description.
	 */
	public static IManagedBuildInfo createManagedProject(IProject project, String projectTypeId, boolean cpp)
			throws CoreException {
		IConfigurationElement type = BuildDefinitions.get(projectTypeId);
		if (type == null) {
			throw new CoreException(Status.error("Unknown project type " + projectTypeId)); //$NON-NLS-1$
		}
		IProjectDescription description = project.getDescription();
		Set<String> natures = new LinkedHashSet<>(List.of(description.getNatureIds()));
		natures.add(C_NATURE);
		if (cpp) {
			natures.add(Configuration.CC_NATURE);
		}
		natures.add(MANAGED_NATURE);
		description.setNatureIds(natures.toArray(new String[0]));
		project.setDescription(description, null);

		ICProjectDescription des = CoreModel.getDefault().getProjectDescriptionManager()
				.createProjectDescription(project, false);
		ManagedProject managedProject = new ManagedProject(project);
		for (IConfigurationElement element : BuildDefinitions.children(type, "configuration")) { //$NON-NLS-1$
			Configuration cfg = managedProject.createConfiguration(element);
			ICConfigurationDescription cfgDes = des.createConfiguration(cfg.getId(), cfg.getName(), null);
			String parsers = cfg.getAttribute("errorParsers", null); //$NON-NLS-1$
			if (parsers != null) {
				cfgDes.getBuildSetting().setErrorParserIDs(parsers.split(SEPARATOR));
			}
			String providers = cfg.getAttribute("languageSettingsProviders", null); //$NON-NLS-1$
			if (providers != null && cfgDes instanceof ILanguageSettingsProvidersKeeper) {
				ILanguageSettingsProvidersKeeper keeper = (ILanguageSettingsProvidersKeeper) cfgDes;
				String[] ids = providers.split(SEPARATOR);
				keeper.setDefaultLanguageSettingsProvidersIds(ids);
				keeper.setLanguageSettingProviders(LanguageSettingsManager.createLanguageSettingsProviders(ids));
			}
		}
		PROJECTS.put(project, managedProject);
		project.setPersistentProperty(KEPT_AS, project.getName());
		for (IConfiguration cfg : managedProject.getConfigurations()) {
			performValueHandlerEvent(cfg, IManagedOptionValueHandler.EVENT_OPEN);
		}
		CoreModel.getDefault().setProjectDescription(project, des);
		return managedProject;
	}

	/** The build info of the resource's project; null when it is no open managed project. */
	public static IManagedBuildInfo getBuildInfo(IResource resource) {
		IProject project = resource.getProject();
		ManagedProject info = info(project);
		return info != null && CoreModel.getDefault().getProjectDescription(project, false) != null ? info : null;
	}

	/** The configuration of a CDT configuration description, or null. */
	public static IConfiguration getConfigurationForDescription(ICConfigurationDescription cfgDes) {
		ManagedProject info = cfgDes == null ? null : info(cfgDes.getProjectDescription().getProject());
		return info == null ? null : info.getConfiguration(cfgDes.getId());
	}

	/** The project's build info; that of a project moved since is kept under its new handle from now on. */
	private static ManagedProject info(IProject project) {
		ManagedProject info = PROJECTS.get(project);
		try {
			String name = info == null && project.isAccessible() ? project.getPersistentProperty(KEPT_AS) : null;
			IProject from = name == null ? null : project.getWorkspace().getRoot().getProject(name);
			info = from == null || from.exists() ? info : PROJECTS.remove(from);
			if (info != null && from != null) {
				info.setOwner(project);
				PROJECTS.put(project, info);
				project.setPersistentProperty(KEPT_AS, project.getName());
			}
		} catch (CoreException e) {
			Platform.getLog(ManagedBuildManager.class).log(e.getStatus());
		}
		return info;
	}

	/**
	 * The configuration chosen in an open build property page. No page of the stand-in chooses
	 * one, so this is null and callers use the active configuration.
	 */
	public static IConfiguration getSelectedConfiguration(IProject project) {
		return null;
	}

	/** Sets the holder's option for the given one and sends EVENT_APPLY; null when it cannot be set. */
	public static IOption setOption(IConfiguration config, IHoldsOptions holder, IOption option, boolean value) {
		return setOption(config, holder, option, (Object) value);
	}

	/** Sets the holder's option for the given one and sends EVENT_APPLY; null when it cannot be set. */
	public static IOption setOption(IConfiguration config, IHoldsOptions holder, IOption option, String value) {
		return setOption(config, holder, option, (Object) value);
	}

	/** Sets the holder's list option for the given one and sends EVENT_APPLY; null when it cannot be set. */
	public static IOption setOption(IConfiguration config, IHoldsOptions holder, IOption option, String[] value) {
		return setOption(config, holder, option, (Object) value);
	}

	private static IOption setOption(IConfiguration config, IHoldsOptions holder, IOption option, Object value) {
		try {
			IOption toSet = holder.getOptionToSet(option, false);
			if (value instanceof Boolean) {
				toSet.setValue(((Boolean) value).booleanValue());
			} else if (value instanceof String[]) {
				toSet.setValue((String[]) value);
			} else {
				toSet.setValue((String) value);
			}
			handleValue(config, holder, toSet, IManagedOptionValueHandler.EVENT_APPLY);
			return toSet;
		} catch (BuildException e) {
			Platform.getLog(ManagedBuildManager.class).error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Sends the event to the value handlers of all options of the configuration. Before
	 * EVENT_SETDEFAULT all options get their default values back.
	 */
	public static void performValueHandlerEvent(IConfiguration config, int event) {
		for (ITool tool : config.getTools()) {
			for (IOption option : tool.getOptions()) {
				if (event == IManagedOptionValueHandler.EVENT_SETDEFAULT) {
					option.setValue((Object) null);
				}
			}
		}
		for (ITool tool : config.getTools()) {
			for (IOption option : tool.getOptions()) {
				handleValue(config, tool, option, event);
			}
		}
	}

	private static void handleValue(IConfiguration config, IHoldsOptions holder, IOption option, int event) {
		IManagedOptionValueHandler handler = ((Option) option).getValueHandler();
		if (handler != null) {
			SafeRunner.run(() -> handler.handleValue(config, holder, option, option.getValueHandlerExtraArgument(), event));
		}
	}

	/** Applies the project's description with its build info, as saving does; false when not managed. */
	public static boolean saveBuildInfo(IProject project, boolean force) {
		if (getBuildInfo(project) == null) {
			return false;
		}
		try {
			CoreModel.getDefault().setProjectDescription(project, CoreModel.getDefault().getProjectDescription(project, true));
			return true;
		} catch (CoreException e) {
			Platform.getLog(ManagedBuildManager.class).log(e.getStatus());
			return false;
		}
	}
}
