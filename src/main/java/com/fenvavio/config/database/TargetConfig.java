package com.fenvavio.config.database;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICStorageElement;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IPreferencesService;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;

import com.fenvavio.config.database.partssupport.AbstractChipConfigurationDatabase;
import com.fenvavio.config.database.partssupport.PartSupportConfiguration;
import com.fenvavio.config.info.InfolistDB;
import com.fenvavio.utils.general.Reporter;
import com.nxp.mcuxpresso.core.models.cortex.CortexDatabase;
import com.nxp.mcuxpresso.core.models.cortex.ICortex;

/**
 * The MCU of a project: its part, core, memory map and flash driver, plus the part properties
 * (package, core, coreId, role, boardId). Saved in and loaded from the project's CDT storage.
 */
public class TargetConfig {

	private static final String PLUGIN_ID = "com.fenvavio.config"; //$NON-NLS-1$
	private static final String STORAGE_ID = PLUGIN_ID + ".targetConfig"; //$NON-NLS-1$
	private static final String VENDOR = "vendor"; //$NON-NLS-1$
	private static final String CHIP = "chip"; //$NON-NLS-1$
	private static final String FLASH_DRIVER = "flashDriver"; //$NON-NLS-1$
	private static final String MEMORY = "memoryConfig"; //$NON-NLS-1$
	private static final String LOCAL_CHIP_FILE = "localChipFile"; //$NON-NLS-1$
	private static final String PROPERTY = "property"; //$NON-NLS-1$
	/** Id of the project property page that sets the MCU. */
	private static final String MCU_PAGE_ID = "com.fenvavio.advproject.properties.MCUPropertyPage"; //$NON-NLS-1$

	private String projectName;
	private IProject project;
	private ChipVendor vendorPackage;
	private InfolistDB infolistDB = new InfolistDB();
	private String flashDriver;
	private File localChipFile;
	private String localChipPath;
	private Map<String, String> map = new HashMap<>();
	private boolean generic;
	private Throwable genericException;

	/** A configuration without project and part. */
	public TargetConfig() {
	}

	/** The configuration stored in the project of that name, if any. */
	public TargetConfig(String projectName) {
		this.projectName = projectName;
		try {
			load(ResourcesPlugin.getWorkspace().getRoot().getProject(projectName));
		} catch (Exception e) {
			Reporter.log(e);
		}
	}

	/**
	 * The configuration stored in the project. A project without a part, or whose part is no
	 * longer in the part support, is generic (see {@link #getGenericException()}).
	 */
	public TargetConfig(IProject project) throws Exception {
		load(project);
	}

	/**
	 * The configuration stored in the project; the memory map stored with it, if any, is written
	 * to {@code out} in the form {@link ConfigInfo#importMemory} reads.
	 */
	public TargetConfig(IProject project, OutputStream out) throws Exception {
		ICStorageElement storage = load(project);
		if (storage != null && storage.getAttribute(MEMORY) != null) {
			out.write(storage.getAttribute(MEMORY).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** A copy of the configuration. */
	public TargetConfig(TargetConfig other) {
		copyFromClone(other);
	}

	/** Loads the stored configuration and returns its storage element (null when there is none). */
	private ICStorageElement load(IProject project) throws Exception {
		setProject(project);
		ICProjectDescription description = CoreModel.getDefault().getProjectDescription(project, false);
		ICStorageElement storage = description == null ? null : description.getStorage(STORAGE_ID, false);
		String chip = storage == null ? null : storage.getAttribute(CHIP);
		generic = chip == null;
		if (generic) {
			return storage;
		}
		String vendor = storage.getAttribute(VENDOR);
		String local = storage.getAttribute(LOCAL_CHIP_FILE);
		try {
			if (local != null) {
				addChipEntry(local);
			} else {
				setVendorPackage(PartSupportConfiguration.getInstance().findChipVendor(vendor, chip, project));
			}
		} catch (Exception e) {
			Reporter.log(e);
		}
		if (vendorPackage == null) {
			generic = true;
			genericException = new Exception(String.format("Part %s of vendor %s is not in the part support", chip, vendor)); //$NON-NLS-1$
			return storage;
		}
		for (ICStorageElement child : storage.getChildren()) {
			if (PROPERTY.equals(child.getName())) {
				map.put(child.getAttribute("name"), child.getAttribute("value")); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		if (storage.getAttribute(MEMORY) != null) {
			setMemoryConfig(storage.getAttribute(MEMORY));
		}
		flashDriver = storage.getAttribute(FLASH_DRIVER);
		return storage;
	}

	/** The registered configuration of the project of that name, or null. */
	public static TargetConfig findTargetConfig(String projectName) {
		return TargetConfigDatabase.getDefault().findTargetConfig(projectName);
	}

	/** The vendor last used for a part, or null. */
	public static String getVendorPref() {
		IPreferencesService service = Platform.getPreferencesService();
		return service == null ? null : service.getString(PLUGIN_ID, VENDOR, null, null);
	}

	public String getProjectName() {
		return projectName;
	}

	public IProject getProject() {
		return project;
	}

	public void setProject(IProject project) {
		this.project = project;
		this.projectName = project == null ? projectName : project.getName();
	}

	public ChipVendor getVendorPackage() {
		return vendorPackage;
	}

	/**
	 * Switches to the part: its information list becomes the configuration (memory map of the
	 * part, its flash driver) and its stored part properties the map.
	 */
	public void setVendorPackage(ChipVendor chip) {
		vendorPackage = chip;
		localChipFile = null;
		localChipPath = null;
		infolistDB = new InfolistDB();
		map = new HashMap<>();
		if (chip != null) {
			try {
				infolistDB.createFromURL(chip.getXMLFile().toURI().toURL(), chip.getChip());
			} catch (MalformedURLException e) {
				Reporter.log(e);
			}
			flashDriver = infolistDB.getConfigInfo().getFlashDriver();
			if (project != null) {
				map.putAll(chip.load(project));
			}
		}
	}

	public InfolistDB getInfolistDB() {
		return infolistDB;
	}

	/** Reads the part's information list again, keeping an edited memory map. */
	public void refreshTargetCache() {
		if (vendorPackage == null) {
			return;
		}
		ConfigInfo old = infolistDB.getConfigInfo();
		InfolistDB fresh = new InfolistDB();
		try {
			fresh.createFromURL(vendorPackage.getXMLFile().toURI().toURL(), vendorPackage.getChip());
		} catch (MalformedURLException e) {
			Reporter.log(e);
			return;
		}
		if (old.wasEdited()) {
			fresh.getConfigInfo().setConfigMemory(old.getConfigMemory());
		}
		infolistDB = fresh;
	}

	/** Sets the memory map from memory configuration XML. */
	public void setMemoryConfig(String xml) {
		infolistDB.getConfigInfo().importMemory(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), projectName);
	}

	public String getFlashDriver() {
		return flashDriver;
	}

	public void setFlashDriver(String flashDriver) {
		this.flashDriver = flashDriver;
	}

	/** The project's core: the part property "core", else the part's processor. */
	public String getCore() {
		String core = map.get("core"); //$NON-NLS-1$
		return core != null ? core : infolistDB.getConfigInfo().getProcessorName();
	}

	/** The GCC name of a core, or null when the core is unknown. */
	public String getGCCName(String coreName) {
		ICortex cortex = CortexDatabase.getInstance().getCortex(coreName);
		return cortex == null ? null : cortex.getGCCName();
	}

	public Map<String, String> getMap() {
		return map;
	}

	public boolean isInstalled() {
		return vendorPackage != null && vendorPackage.isInstalled();
	}

	/** The part database's own linker-script handler (for part support that is not installed). */
	public Object getLinkerScript(int nature) {
		return vendorPackage == null ? null : vendorPackage.getDb().getLinkerScript(vendorPackage, nature);
	}

	public String getConnectScript() {
		return infolistDB.getConfigInfo().getConnectScript();
	}

	/** True when the project has no part set. */
	public boolean isGeneric() {
		return generic;
	}

	/** Why the part stored in a generic project could not be used; null when it has none. */
	public Throwable getGenericException() {
		return genericException;
	}

	/** The information list file the part came from when it was added from the workspace, else null. */
	public File getLocalChipFile() {
		return localChipFile;
	}

	/**
	 * Adds the part of an information list in the workspace to the first chip database and makes
	 * it the project's part.
	 */
	public void addChipEntry(String workspacePath) throws Exception {
		IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(workspacePath));
		if (file.getLocation() == null || !file.getLocation().toFile().exists()) {
			throw new Exception("No such file: " + workspacePath); //$NON-NLS-1$
		}
		InfolistDB info = new InfolistDB();
		info.createFromURL(file.getLocation().toFile().toURI().toURL(), null);
		ConfigInfo config = info.getConfigInfo();
		List<AbstractChipConfigurationDatabase> dbs = PartSupportConfiguration.getInstance().getChipVendorDatabases();
		if (config.getChipName() == null || dbs.isEmpty()) {
			throw new Exception(workspacePath + " is no part information list"); //$NON-NLS-1$
		}
		AbstractChipConfigurationDatabase db = dbs.get(0);
		String vendor = info.getVendor();
		db.addChipVendor(new ChipVendor(vendor, config.getChipName(), file.getLocation().toFile(), db));
		setVendorPackage(db.findChipVendor(vendor, config.getChipName()));
		localChipFile = file.getLocation().toFile();
		localChipPath = workspacePath;
	}

	/** Makes this configuration a copy of the other. */
	public void copyFromClone(TargetConfig other) {
		projectName = other.projectName;
		project = other.project;
		vendorPackage = other.vendorPackage;
		infolistDB = new InfolistDB();
		infolistDB.setConfigInfoFromWorkingCopy(other.infolistDB.getConfigInfoWorkingCopy());
		flashDriver = other.flashDriver;
		localChipFile = other.localChipFile;
		localChipPath = other.localChipPath;
		map = new HashMap<>(other.map);
		generic = other.generic;
		genericException = other.genericException;
	}

	/**
	 * Saves the configuration in the project's CDT storage (through the given writable description,
	 * or the project's own), registers it and remembers its vendor.
	 */
	public void save(ICProjectDescription cachedProjectDescription, IProgressMonitor monitor) {
		if (project == null) {
			return;
		}
		try {
			ICProjectDescription description = cachedProjectDescription != null ? cachedProjectDescription
					: CoreModel.getDefault().getProjectDescription(project, true);
			if (description == null) {
				return;
			}
			description.removeStorage(STORAGE_ID);
			if (vendorPackage != null) {
				ICStorageElement storage = description.getStorage(STORAGE_ID, true);
				storage.setAttribute(VENDOR, vendorPackage.getVendor());
				storage.setAttribute(CHIP, vendorPackage.getChip());
				if (flashDriver != null) {
					storage.setAttribute(FLASH_DRIVER, flashDriver);
				}
				if (localChipPath != null) {
					storage.setAttribute(LOCAL_CHIP_FILE, localChipPath);
				}
				ConfigInfo info = infolistDB.getConfigInfo();
				if (info.wasEdited()) {
					storage.setAttribute(MEMORY, ConfigMemory.toXML(info.getConfigMemory()));
				}
				for (Map.Entry<String, String> e : map.entrySet()) {
					if (e.getValue() != null) {
						ICStorageElement child = storage.createChild(PROPERTY);
						child.setAttribute("name", e.getKey()); //$NON-NLS-1$
						child.setAttribute("value", e.getValue()); //$NON-NLS-1$
					}
				}
				InstanceScope.INSTANCE.getNode(PLUGIN_ID).put(VENDOR, vendorPackage.getVendor());
			}
			CoreModel.getDefault().setProjectDescription(project, description);
			generic = vendorPackage == null;
			if (generic) {
				TargetConfigDatabase.getDefault().remove(this);
			} else {
				TargetConfigDatabase.getDefault().put(this);
			}
		} catch (CoreException e) {
			Reporter.log(e);
		}
	}

	/**
	 * Offers the user the project's MCU settings page, then takes the configuration set there.
	 * Does nothing without a workbench.
	 */
	public void showConfigWizard(Shell shell) {
		if (project == null || !PlatformUI.isWorkbenchRunning()) {
			return;
		}
		PreferencesUtil.createPropertyDialogOn(shell, project, MCU_PAGE_ID, null, null).open();
		TargetConfig set = findTargetConfig(projectName);
		if (set != null) {
			copyFromClone(set);
		}
	}

	@Override
	public String toString() {
		return String.format("TargetConfig[project=%s, vendor=%s, chip=%s, core=%s, flashDriver=%s]", projectName, //$NON-NLS-1$
				vendorPackage == null ? null : vendorPackage.getVendor(), vendorPackage == null ? null : vendorPackage.getChip(),
				getCore(), flashDriver);
	}
}
