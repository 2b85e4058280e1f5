// Stands in for CDT, which no registry serves.
package org.eclipse.cdt.ui.newui;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.dialogs.PropertyPage;

/**
 * The base of the C/C++ property pages.
 */
public abstract class AbstractPage extends PropertyPage {
	/** The resource the page is for (the element adapted to a resource when it adapts). */
	@Override
	public IAdaptable getElement() {
		IAdaptable element = super.getElement();
		IResource resource = Adapters.adapt(element, IResource.class);
		return resource != null ? resource : element;
	}

	/** Whether the page has one set of settings, not one per configuration. */
	protected abstract boolean isSingle();
}
