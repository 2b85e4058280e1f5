// Stands in for CDT, which no registry serves.
package org.eclipse.cdt.managedbuilder.ui.properties;

import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * A field editor for an option in Tool Settings, named by the option's fieldEditor.
 */
public interface ICustomBuildOptionEditor {
	/** Sets the editor up for the option in parent; false when it cannot edit it. */
	boolean init(IOption option, String extraArgument, String preferenceName, Composite parent);

	/** The controls that show the option's tool tip. */
	Control[] getToolTipSources();
}
