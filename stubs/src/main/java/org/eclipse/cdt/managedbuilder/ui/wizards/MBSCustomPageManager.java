// Stands in for CDT, which no registry serves.
package org.eclipse.cdt.managedbuilder.ui.wizards;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.wizard.IWizardPage;

/**
 * Keeps the new-project wizard's contributed pages, their operations and the page properties, by
 * page id.
 */
public final class MBSCustomPageManager {
	/** The id of the wizard's own page that chooses the project type. */
	public static final String PAGE_ID = "org.eclipse.cdt.managedbuilder.ui.wizard.platformPage"; //$NON-NLS-1$
	/** The property of PAGE_ID holding the chosen project type id. */
	public static final String PROJECT_TYPE = "projectType"; //$NON-NLS-1$
	private static final String EXTENSION_POINT_ID = "org.eclipse.cdt.managedbuilder.ui.newWizardPages"; //$NON-NLS-1$
	private static final String ID = "ID"; //$NON-NLS-1$
	private static final Map<String, MBSCustomPageData> PAGES = new LinkedHashMap<>();
	private static final Map<String, Map<String, Object>> PROPERTIES = new HashMap<>();

	private MBSCustomPageManager() {
	}

	/**
	 * Forgets all pages and properties, then creates the pages (pageClass) and operations
	 * (operationClass) of the wizardPage contributions, in their order.
	 */
	public static synchronized void loadExtensions() throws CoreException {
		PAGES.clear();
		PROPERTIES.clear();
		for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT_ID)) {
			if ("wizardPage".equals(e.getName())) { //$NON-NLS-1$
				IWizardPage page = (IWizardPage) e.createExecutableExtension("pageClass"); //$NON-NLS-1$
				Runnable operation = e.getAttribute("operationClass") == null ? null //$NON-NLS-1$
						: (Runnable) e.createExecutableExtension("operationClass"); //$NON-NLS-1$
				PAGES.put(e.getAttribute(ID), new MBSCustomPageData(page, operation));
			}
		}
	}

	public static synchronized MBSCustomPageData getPageData(String pageId) {
		return PAGES.get(pageId);
	}

	/** The contributed pages, in order. */
	public static synchronized IWizardPage[] getCustomPages() {
		return PAGES.values().stream().map(MBSCustomPageData::getWizardPage).toArray(IWizardPage[]::new);
	}

	/** The page after the page with this id, or null. */
	public static synchronized IWizardPage getNextPage(String pageId) {
		List<String> ids = new ArrayList<>(PAGES.keySet());
		int next = ids.indexOf(pageId) + 1;
		return next > 0 && next < ids.size() ? PAGES.get(ids.get(next)).getWizardPage() : null;
	}

	/** The operations of the pages, in page order. */
	public static synchronized Runnable[] getOperations() {
		return PAGES.values().stream().map(MBSCustomPageData::getOperation).filter(o -> o != null).toArray(Runnable[]::new);
	}

	public static synchronized void addPageProperty(String pageId, String key, Object value) {
		PROPERTIES.computeIfAbsent(pageId, id -> new HashMap<>()).put(key, value);
	}

	public static synchronized Object getPageProperty(String pageId, String key) {
		Map<String, Object> properties = PROPERTIES.get(pageId);
		return properties == null ? null : properties.get(key);
	}
}
