/*
 * Supplies a CDT managed-build wizard page for MCU project settings. The controls are drawn by an
 * MCUCommonPageUI, which calls back into this page. The constructor builds a TargetConfig and a
 * Properties table, seeds the table with the processor's GCC name and a linkerscript flag, and
 * registers both objects with MBSCustomPageManager under the page ID so later wizard steps can
 * fetch them. Property reads and writes go through getProperty and setProperty, and each read
 * first recomputes the linkerscript flag from the preference store and the platform page's project
 * type. The page reports itself complete once setVisible has run.
 */
package com.fenvavio.advproject.mbswizard;

import com.fenvavio.advproject.Activator;
import com.fenvavio.advproject.common.CommonProjectUtils;
import com.fenvavio.advproject.common.IMCUPageCallbacks;
import com.fenvavio.advproject.common.MCUCommonPageUI;
import com.fenvavio.advproject.preferences.IAdvprojectConstants;
import com.fenvavio.config.database.TargetConfig;
import com.fenvavio.config.info.InfolistDB;

import java.util.Properties;
import java.util.TreeSet;

import org.eclipse.cdt.managedbuilder.ui.wizards.MBSCustomPage;
import org.eclipse.cdt.managedbuilder.ui.wizards.MBSCustomPageManager;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ConfigPage extends MBSCustomPage implements IMCUPageCallbacks {

	private static String description = Messages.getString("ConfigPage.0"); //$NON-NLS-1$

	private static final String EMPTY_STRING = ""; //$NON-NLS-1$

	private static String message = Messages.getString("ConfigPage.1"); //$NON-NLS-1$

	private Control mainPage;
	private final MCUCommonPageUI mcuPage;
	/**
	 * Stays false until setVisible is first called, so the wizard treats the page as incomplete
	 * before it is shown.
	 */
	private boolean pageComplete = false;
	private Properties properties;
	private TargetConfig targetConfig = null;
	private String title = Messages.getString("ConfigPage.2"); //$NON-NLS-1$

	public ConfigPage() {
		super(IAdvprojectConstants.CONFIG_PAGE_ID);
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		targetConfig = new TargetConfig();
		// The table must be built before the UI object is created, because getProperty and
		// setProperty dereference it without a null check.
		initProperties(store);
		mcuPage = new MCUCommonPageUI(this, store, false);
	}

	private void addMBSProperty(String property, Object value) {
		MBSCustomPageManager.addPageProperty(pageID, property, value);
	}

	/**
	 * The wizard can flip to the next page if this page has a subsequent page
	 * @return true if we can flip the next page
	 */
	public boolean canFlipToNextPage() {
		// see if there is a next page
		if (MBSCustomPageManager.getNextPage(pageID) != null) {
			// Whether the wizard can flip depends only on the manager having a following page, not
			// on pageComplete.
			return true;
		}
		return false;
	}

	public void createControl(Composite parent) {
		mainPage = mcuPage.createContents(parent);
	}

	public void dispose() {
	}

	@Override
	public Control getControl() {
		return mainPage;
	}

	public String getDescription() {
		return description;
	}

	public String getErrorMessage() {
		return null;
	}

	@Override
	public Image getImage() {
		if (wizard == null)
			return null;
		return wizard.getDefaultPageImage();
	}

	private Object getMBSProperty(String page, String property) {
		return MBSCustomPageManager.getPageProperty(page, property);
	}

	public String getMessage() {
		return message;
	}

	public String getName() {
		return description + " name"; //$NON-NLS-1$
	}

	@Override
	public String getProperty(String key) {
		// The flag is recomputed on every read, so a project type picked later on the platform
		// page is reflected. A missing key yields an empty string.
		updateLinkerScriptProperty(Activator.getDefault().getPreferenceStore());
		return properties.getProperty(key, EMPTY_STRING);
	}

	@Override
	public Shell getShell() {
		return wizard.getContainer().getShell();
	}

	@Override
	public TargetConfig getTargetConfig() {
		return targetConfig;
	}

	public String getTitle() {
		return title;
	}

	private void initProperties(IPreferenceStore store) {
		properties = new Properties();
		InfolistDB info = targetConfig.getInfolistDB();
		String gccName = info.getConfigInfo().getProcessorGCCName();
		properties.put(IAdvprojectConstants.P_GCC_NAME, gccName);
		addMBSProperty(IAdvprojectConstants.P_PROPERTIES, properties);
		addMBSProperty(IAdvprojectConstants.P_TARGET_CONFIG, targetConfig);
		// Runs only after the table exists, since it writes through setProperty.
		updateLinkerScriptProperty(store);
		CommonProjectUtils.setData(properties);
	}

	protected boolean isCustomPageComplete() {
		return pageComplete;
	}

	public void notifyComplete() {
		wizard.getContainer().updateButtons();
	}

	public void performHelp() {
	}

	public void setDescription(String description) {
	}

	public void setImageDescriptor(ImageDescriptor image) {
	}

	@Override
	public void setPreviousPage(IWizardPage page) {
		super.setPreviousPage(page);
	}

	@Override
	public void setProperty(String key, String value) {
		// Null values are dropped, which leaves any earlier value for the key in place. Properties
		// itself rejects null values.
		if (value != null)
			properties.setProperty(key, value);
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setVisible(boolean visible) {
		// Any call marks the page complete, even one that hides it.
		pageComplete = true;
		mcuPage.setVisible(visible);
	}

	private void updateLinkerScriptProperty(IPreferenceStore store) {
		// parseBoolean gives true only for "true" in any letter case. Any other stored text means
		// false.
		boolean linkerScript = Boolean.parseBoolean(store
				.getString(IAdvprojectConstants.P_CREATE_LINKER_SCRIPT));
		Object type = getMBSProperty(
				"org.eclipse.cdt.managedbuilder.ui.wizard.platformPage", "projectType"); //$NON-NLS-1$ //$NON-NLS-2$
		// The platform page may hold projectType as a sorted set, in which case its first element
		// is used.
		if (type instanceof TreeSet<?>) {
			type = ((TreeSet<?>)type).first();
		}
		// Library projects get no linker script
		if (type instanceof String) {
			// A string project type overrides the preference. For example, a preference of "true"
			// with a type that isLibProject accepts ends up stored as "false".
			linkerScript = !CommonProjectUtils.isLibProject((String)type);
		}
		setProperty("linkerscript", Boolean //$NON-NLS-1$
				.toString(linkerScript));
	}
}
