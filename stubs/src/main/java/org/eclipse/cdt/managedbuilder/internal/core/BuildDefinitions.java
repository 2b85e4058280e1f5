// Stands in for CDT, which no registry serves.
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

/**
 * The org.eclipse.cdt.managedbuilder.core.buildDefinitions contributions by id. An element inherits
 * the attributes it lacks and the children it does not override from its superClass element.
 */
public final class BuildDefinitions {
	public static final String EXTENSION_POINT_ID = "org.eclipse.cdt.managedbuilder.core.buildDefinitions"; //$NON-NLS-1$
	private static final String ID = "id"; //$NON-NLS-1$
	private static final String SUPER_CLASS = "superClass"; //$NON-NLS-1$
	private static final Set<String> KINDS = Set.of("projectType", "configuration", "toolChain", "tool", "option"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	private static final AtomicInteger NEXT_ID = new AtomicInteger(1000);
	private static final Map<String, Object> EXTENSIONS = new HashMap<>();
	private static Map<String, IConfigurationElement> elements;

	private BuildDefinitions() {
	}

	/** The contributed element with this id, or null. */
	public static synchronized IConfigurationElement get(String id) {
		if (elements == null) {
			elements = new HashMap<>();
			for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT_ID)) {
				index(e);
			}
		}
		return id == null ? null : elements.get(id);
	}

	private static void index(IConfigurationElement e) {
		if (KINDS.contains(e.getName()) && e.getAttribute(ID) != null) {
			elements.putIfAbsent(e.getAttribute(ID), e);
		}
		for (IConfigurationElement child : e.getChildren()) {
			index(child);
		}
	}

	static IConfigurationElement superOf(IConfigurationElement e) {
		return get(e.getAttribute(SUPER_CLASS));
	}

	/** The element of e's superclass chain that sets the attribute, or null. */
	static IConfigurationElement owner(IConfigurationElement e, String name) {
		while (e != null && e.getAttribute(name) == null) {
			e = superOf(e);
		}
		return e;
	}

	/** The attribute of e or, when e lacks it, of its superclass chain. */
	public static String attribute(IConfigurationElement e, String name) {
		IConfigurationElement owner = owner(e, name);
		return owner == null ? null : owner.getAttribute(name);
	}

	/** The ids of e and its superclasses. */
	static List<String> chain(IConfigurationElement e) {
		List<String> ids = new ArrayList<>();
		for (; e != null; e = superOf(e)) {
			ids.add(e.getAttribute(ID));
		}
		return ids;
	}

	/** e's own children of the kind, then the inherited ones that none of them overrides. */
	public static List<IConfigurationElement> children(IConfigurationElement e, String kind) {
		List<IConfigurationElement> result = new ArrayList<>(List.of(e.getChildren(kind)));
		IConfigurationElement sup = superOf(e);
		if (sup != null) {
			List<IConfigurationElement> own = new ArrayList<>(result);
			for (IConfigurationElement inherited : children(sup, kind)) {
				String id = inherited.getAttribute(ID);
				if (own.stream().noneMatch(c -> chain(c).contains(id))) {
					result.add(inherited);
				}
			}
		}
		return result;
	}

	/** e's own children of the kind, or when it has none those of its superclass. */
	static IConfigurationElement[] ownOrInherited(IConfigurationElement e, String kind) {
		IConfigurationElement[] own = e.getChildren(kind);
		IConfigurationElement sup = superOf(e);
		return own.length > 0 || sup == null ? own : ownOrInherited(sup, kind);
	}

	/** The object of the class named by the attribute in e's chain, made once; null when none or failing. */
	static synchronized Object create(IConfigurationElement e, String attribute) {
		IConfigurationElement owner = owner(e, attribute);
		if (owner == null) {
			return null;
		}
		String key = owner.getAttribute(ID) + '#' + attribute;
		if (!EXTENSIONS.containsKey(key)) {
			Object extension = null;
			try {
				extension = owner.createExecutableExtension(attribute);
			} catch (CoreException ex) {
				Platform.getLog(BuildDefinitions.class).log(ex.getStatus());
			}
			EXTENSIONS.put(key, extension);
		}
		return EXTENSIONS.get(key);
	}

	/** A new instance id: the base id and a number. */
	static String newId(String baseId) {
		return baseId + '.' + NEXT_ID.incrementAndGet();
	}
}
