// Stands in for CDT, which no registry serves.
package org.eclipse.cdt.managedbuilder.ui.properties;

import java.util.function.Consumer;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.ui.newui.AbstractCPropertyTab;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

/**
 * The Build Steps tab: the pre- and post-build commands of the project's default configuration,
 * each in a combo whose changes are written to the configuration.
 */
public class BuildStepsTab extends AbstractCPropertyTab {
	private Combo preCmd;
	private Combo postCmd;

	@Override
	public void createControls(Composite parent) {
		IConfiguration cfg = ManagedBuildManager.getBuildInfo(page.getProject()).getDefaultConfiguration();
		Composite comp = new Composite(parent, SWT.NONE);
		comp.setLayout(new GridLayout(1, false));
		comp.setLayoutData(new GridData(GridData.FILL_BOTH));
		preCmd = stepCombo(comp, "Pre-build steps", cfg.getPrebuildStep(), cfg::setPrebuildStep); //$NON-NLS-1$
		postCmd = stepCombo(comp, "Post-build steps", cfg.getPostbuildStep(), cfg::setPostbuildStep); //$NON-NLS-1$
	}

	private static Combo stepCombo(Composite parent, String title, String step, Consumer<String> store) {
		Group group = new Group(parent, SWT.NONE);
		group.setText(title);
		group.setLayout(new GridLayout(1, false));
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Combo combo = new Combo(group, SWT.BORDER);
		combo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		combo.setText(step);
		combo.addModifyListener(e -> store.accept(combo.getText()));
		return combo;
	}
}
