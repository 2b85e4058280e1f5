// Stands in for CDT, which no registry serves.
package org.eclipse.cdt.core.model;

import org.eclipse.core.resources.IResource;

/**
 * An element of the C model.
 */
public interface ICElement {
	IResource getResource();
}
