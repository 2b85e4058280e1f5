// Stands in for CDT, which no registry serves.
package org.eclipse.cdt.internal.core.settings.model;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.cdt.core.language.settings.providers.ICListenerAgent;
import org.eclipse.cdt.core.language.settings.providers.ILanguageSettingsProvider;
import org.eclipse.cdt.core.language.settings.providers.ILanguageSettingsProvidersKeeper;
import org.eclipse.cdt.core.settings.model.CProjectDescriptionEvent;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescriptionListener;
import org.eclipse.cdt.core.settings.model.ICProjectDescriptionManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.core.runtime.Status;

/**
 * Keeps one applied (read-only) description per project in memory, hands out writable copies and
 * applies them, and sends the events to the listeners whose mask has their type. A description is
 * loaded the first time it is handed out. A listener that fails is logged and the others go on.
 * Providers that are listener agents are registered with their applied configuration. A moved
 * project's description is kept under its new handle, as its .cproject moves with it, and loads anew.
 */
public class CProjectDescriptionManager implements ICProjectDescriptionManager {
	private static final CProjectDescriptionManager INSTANCE = new CProjectDescriptionManager();
	/** The name a project's description is kept under, marked on the project: the mark moves with it. */
	private static final QualifiedName KEPT_AS = new QualifiedName("org.eclipse.cdt.core", "keptAs"); //$NON-NLS-1$ //$NON-NLS-2$

	private record Registration(ICProjectDescriptionListener listener, int mask) {
	}

	private final Map<IProject, CProjectDescription> descriptions = new HashMap<>();
	private final Map<IProject, Boolean> loaded = new HashMap<>();
	private final List<Registration> listeners = new CopyOnWriteArrayList<>();

	public static CProjectDescriptionManager getInstance() {
		return INSTANCE;
	}

	@Override
	public ICProjectDescription createProjectDescription(IProject project, boolean loadIfExists) throws CoreException {
		if (!project.isAccessible()) {
			throw new CoreException(new Status(IStatus.ERROR, "org.eclipse.cdt.core", //$NON-NLS-1$
					"Project " + project.getName() + " is not accessible")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		ICProjectDescription existing = loadIfExists ? getProjectDescription(project, true) : null;
		return existing != null ? existing : new CProjectDescription(project, false);
	}

	@Override
	public ICProjectDescription getProjectDescription(IProject project) {
		return getProjectDescription(project, true);
	}

	@Override
	public ICProjectDescription getProjectDescription(IProject project, boolean write) {
		if (project == null || !project.isAccessible()) {
			return null;
		}
		CProjectDescription stored;
		boolean firstLoad;
		synchronized (this) {
			stored = descriptions.containsKey(project) ? descriptions.get(project) : moved(project);
			firstLoad = stored != null && loaded.put(project, Boolean.TRUE) == null;
		}
		if (stored == null) {
			return null;
		}
		if (firstLoad) {
			notifyListeners(new CProjectDescriptionEvent(CProjectDescriptionEvent.LOADED, stored));
		}
		if (!write) {
			return stored;
		}
		CProjectDescription copy = stored.copy(false);
		notifyListeners(new CProjectDescriptionEvent(CProjectDescriptionEvent.COPY_CREATED, copy));
		return copy;
	}

	@Override
	public void setProjectDescription(IProject project, ICProjectDescription description) throws CoreException {
		notifyListeners(new CProjectDescriptionEvent(CProjectDescriptionEvent.ABOUT_TO_APPLY, description));
		CProjectDescription applied = ((CProjectDescription) description).copy(true);
		CProjectDescription old;
		synchronized (this) {
			old = descriptions.put(project, applied);
		}
		if (old == null) {
			project.setPersistentProperty(KEPT_AS, project.getName());
		}
		reRegisterListeners(old, applied);
		notifyListeners(new CProjectDescriptionEvent(CProjectDescriptionEvent.DATA_APPLIED, applied));
		notifyListeners(new CProjectDescriptionEvent(CProjectDescriptionEvent.APPLIED, applied));
	}

	/** The description of a project moved since, kept under its new handle from now on and not yet loaded; else null. */
	private CProjectDescription moved(IProject project) {
		try {
			String name = project.getPersistentProperty(KEPT_AS);
			IProject from = name == null ? null : project.getWorkspace().getRoot().getProject(name);
			CProjectDescription old = from == null || from.exists() ? null : descriptions.remove(from);
			if (old == null) {
				return null;
			}
			loaded.remove(from);
			CProjectDescription moved = old.copy(project, true);
			descriptions.put(project, moved);
			project.setPersistentProperty(KEPT_AS, project.getName());
			reRegisterListeners(old, null);
			reRegisterListeners(null, moved);
			return moved;
		} catch (CoreException e) {
			Platform.getLog(CProjectDescriptionManager.class).log(e.getStatus());
			return null;
		}
	}

	/** As CDT does: listener agents no longer in the description are unregistered, new ones registered. */
	private static void reRegisterListeners(CProjectDescription old, CProjectDescription now) {
		Map<ICListenerAgent, ICConfigurationDescription> before = listenerAgents(old), after = listenerAgents(now);
		before.keySet().stream().filter(a -> !after.containsKey(a)).forEach(ICListenerAgent::unregisterListener);
		after.forEach((agent, cfg) -> {
			if (!before.containsKey(agent)) {
				agent.registerListener(cfg);
			}
		});
	}

	private static Map<ICListenerAgent, ICConfigurationDescription> listenerAgents(CProjectDescription des) {
		Map<ICListenerAgent, ICConfigurationDescription> agents = new IdentityHashMap<>();
		for (ICConfigurationDescription cfg : des == null ? new ICConfigurationDescription[0] : des.getConfigurations()) {
			for (ILanguageSettingsProvider provider : ((ILanguageSettingsProvidersKeeper) cfg).getLanguageSettingProviders()) {
				if (provider instanceof ICListenerAgent) {
					agents.put((ICListenerAgent) provider, cfg);
				}
			}
		}
		return agents;
	}

	public void addCProjectDescriptionListener(ICProjectDescriptionListener listener, int eventTypes) {
		listeners.add(new Registration(listener, eventTypes));
	}

	public void removeCProjectDescriptionListener(ICProjectDescriptionListener listener) {
		listeners.removeIf(r -> r.listener() == listener);
	}

	private void notifyListeners(CProjectDescriptionEvent event) {
		for (Registration r : listeners) {
			if ((r.mask() & event.getEventType()) != 0) {
				SafeRunner.run(() -> r.listener().handleEvent(event));
			}
		}
	}
}
