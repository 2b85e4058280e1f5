/*
 * Provides the chip configuration database for the preinstalled part support. The constructor
 * finds the part-support definition files, reports when they are missing, and otherwise builds the
 * database entries from them. It records their folder in a static field that getDataDirectory
 * later resolves links against. A project's board id is saved to and loaded from the CDT storage
 * element keyed by this plugin's ID, and cleanStorage drops that element. Linker script handlers
 * and debug configurations come from the Eclipse extension registry, while most vendor-specific
 * queries answer with fixed values.
 */
package com.fenvavio.advproject;

import com.fenvavio.advproject.linker.LinkerScriptExtension;
import com.fenvavio.config.ChangeChipUtils;
import com.fenvavio.config.database.ChipVendor;
import com.fenvavio.config.database.partssupport.AbstractChipConfigurationDatabase;
import com.fenvavio.config.database.partssupport.AbstractDbgCfg;
import com.fenvavio.config.database.partssupport.AbstractLinkerScriptHandler;
import com.fenvavio.config.info.InfolistDB;
import com.fenvavio.utils.config.ProductConfiguration;
import com.fenvavio.utils.general.Reporter;
import com.fenvavio.utils.general.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICStorageElement;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Chip configuration database for the preinstalled LPC and generic Cortex-M part support.
 * 
 * @see AbstractChipConfigurationDatabase
 */
public class ChipVendorDatabase extends AbstractChipConfigurationDatabase
{
    /**
     * Absolute path of the folder that holds the file the entries were built from. It is static,
     * so every instance shares it, and it stays null until a constructor reaches the branch that
     * builds entries.
     */
    private static String sDataDirectory;
    
    // Extension Definitions
    private static final String EXTENSION_LINKER_ID = "com.fenvavio.advproject.linker";
    /**
     * Extension point whose elements getConfigurations turns into InternalDbgCfgExtension objects.
     */
    private static final String EXTENSION_DEBUG_ID = "com.fenvavio.ctrlcenter.dbgcfg";

    // Project Storage Saving Constants
    public final static String ELEMENT_LINKER = "linker";

    /**
     * Holds the part support definition file names and files, used by the class method {@link #getPartSupportDefinitionFiles()}
     *
     * @param mainFilename Main definition file name, used for reporting errors
     * @param mainFile Definition {@link File} using the main definition file name
     * @param alternateFilename Alternate definition file name, used for reporting errors
     * @param alternateFile Definition {@link File} using the alternate definition file name
     */
    private record PartSupportDefinitionFiles(String mainFilename, File mainFile, String alternateFilename, File alternateFile) { }

    /**
     * There are two paths. If the alternate definition file is absent, the constructor reports it
     * with the configured binary directories, re-reads the filenames once, and reports a final
     * error if the file is still absent; that path builds no entries and leaves sDataDirectory as
     * it was. Otherwise entries are built from the main file, or from a fallback when the main
     * file is missing.
     */
    public ChipVendorDatabase() throws Exception {
        // Chooses how every error in the constructor is shown: logged through Reporter when
        // headless, and through the Activator's reporting dialogs otherwise.
        boolean isHeadless = Utils.isCDTHeadless() || Utils.isMCUXHeadless();

        PartSupportDefinitionFiles partSupportDefFiles = getPartSupportDefinitionFiles();
        if ((partSupportDefFiles.alternateFile == null) || !partSupportDefFiles.alternateFile.exists()) {
            IPreferenceStore prefStore = com.fenvavio.utils.Activator.getDefault().getPreferenceStore();
            // The preference holds semicolon-separated directories, and the message shows one per
            // line; for example "a;b" becomes "a", newline, "b".
            String pathsStr = prefStore.getString("directories.bin").replace(';', '\n');
            // Names the alternate file, since its absence is what led here.
            String pathsListStr = String.format(Messages.ChipVendorDatabase_noPartSupport, partSupportDefFiles.alternateFilename);

            if (isHeadless) {
                Reporter.log(Messages.ChipVendorDatabase_err + ": " + Messages.ChipVendorDatabase_noPartSupportDetailed + "\n" + pathsListStr + "\n" + pathsStr);
            }
            else {
                Activator.getDefault().reportPartSupportError(
                    Messages.ChipVendorDatabase_err, Messages.ChipVendorDatabase_noPartSupportDetailed,
                    pathsListStr, pathsStr);
            }

            // Re-read the part-support filenames and report if they are still not valid.
            partSupportDefFiles = getPartSupportDefinitionFiles();
            if ((partSupportDefFiles.alternateFile == null) || !partSupportDefFiles.alternateFile.exists()) {
                if (isHeadless) {
                    Reporter.log(Messages.ChipVendorDatabase_noPartSupportFinalError);
                }
                else {
                    Activator.getDefault().reportError(Messages.ChipVendorDatabase_noPartSupportFinalError);
                }
            }
        }

        else {
            // Here the alternate file exists, and the main file is tried first.
            File dirFile = partSupportDefFiles.mainFile;
            // The main file is absent, so fall back to the directory file built beside the
            // alternate file. If that file does not exist either, the same error path as an
            // IOException is taken, and the alternate file stands in for the directory file.
            if ((dirFile == null) || !dirFile.exists()) {
                try {
                    dirFile = buildTempDirectoryFile(partSupportDefFiles.alternateFile.getParentFile());
                    if (!dirFile.exists()) {
                        throw new IOException();
                    }
                }
                catch (IOException e) {
                    // The message names the main file, because that is the file that could not be
                    // used.
                    String errMsg = String.format(Messages.ChipVendorDatabase_noPartSupport, partSupportDefFiles.mainFilename);
                    if (isHeadless) {
                        Reporter.log(errMsg);
                    }
                    else {
                        Activator.getDefault().reportError(errMsg);
                    }
                    // After this fallback, buildEntries receives the alternate file as both
                    // arguments.
                    dirFile = partSupportDefFiles.alternateFile;
                }
            }

            buildEntries(dirFile, partSupportDefFiles.alternateFile);
            // The data directory is the parent of whichever file was used. After the fallback,
            // that is the alternate file's folder.
            sDataDirectory = dirFile.getParentFile().getAbsolutePath();
        }
    }
    
	/**
	 * Returns null until a constructor has set the data directory. A link that already starts with
	 * that absolute path is used as given, and any other link is resolved beneath it. For example,
	 * with directory /d, "x/a.xml" gives /d/x/a.xml, while "/d/x/a.xml" is kept unchanged; the
	 * prefix test is a plain string comparison.
	 */
	public File getDataDirectory(String rawLink) {
		if (sDataDirectory == null) {
			return null;
		}
		if (rawLink.startsWith(sDataDirectory)) {
            return new File(rawLink);
		}
		return new File(sDataDirectory, rawLink);
	}

    /**
     * The chip vendor is not consulted. The name is resolved the same way as the part-support
     * definition files.
     */
    public File getFile(ChipVendor chipVendor, String xmlFile) {
        return Utils.getConfigFile(xmlFile);
    }

    @Override
    public String getName() {
        return "Preinstalled MCUs";
    }

    @Override
    public String getDescription() {
        return "MCUs from preinstalled LPC and generic Cortex-M part support";
    }

    /**
     * Every chip counts as installed in this database.
     */
    public boolean isInstalled(ChipVendor chipVendor) {
        return true;
    }
    
    public AbstractLinkerScriptHandler getLinkerScript(ChipVendor chipVendor, int nature) {
    	return null;
    }
    
    /**
     * Uses the caller's cached description when one is given, so the write lands on the object the
     * caller holds; otherwise it fetches the project's description. Only the "boardId" key of the
     * map is stored, and the storage element is created if it is absent. The description is
     * written back even when nothing was added. A CoreException is logged, not thrown.
     */
    public void save(IProject project, Object data, ChipVendor chipVendor, Map<String, String> map, ICProjectDescription cachedProjectDescription) {
        try {
            ICProjectDescription projectDescription = cachedProjectDescription != null ? cachedProjectDescription : CoreModel.getDefault().getProjectDescription(project);
            if (projectDescription != null) {
                ICStorageElement storage = projectDescription.getStorage(Activator.getDefault().getPluginID(), true);
                if (storage != null) {
                    // Store the board id
                    String boardId = map.get("boardId"); //$NON-NLS-1$
                    // A null or empty board id leaves any previously stored value in place.
                    if (boardId != null && boardId.length() != 0) {
                        addEntry(boardId, storage, "boardId"); //$NON-NLS-1$
                    }
                    
                    // Force a save and refresh
                    CoreModel.getDefault().setProjectDescription(project, projectDescription);
                }
            }
        }
        catch (CoreException e) {
            Reporter.log(e);
        }
    }
    
    /**
     * The counterpart of save. It returns a new map with at most the "boardId" key. The map is
     * empty when the project has no description, the storage element does not exist (it is not
     * created here), or the entry is absent. A CoreException is logged.
     */
    public Map<String, String> load(IProject project, ChipVendor chipVendor) {
        Map<String, String> map = new HashMap<String, String>();
        
        ICProjectDescription projectDescription = CoreModel.getDefault().getProjectDescription(project);
        if (projectDescription != null) {
            try {
                ICStorageElement storage = projectDescription.getStorage(Activator.getDefault().getPluginID(), false);
                if (storage != null) {
                    // Read the board id
                    String boardId = getEntry(storage, "boardId");
                    if (boardId != null) {
                        map.put("boardId", boardId);
                    }
                }
            }
            catch (CoreException e) {
                Reporter.log(e);
            }
        }
        return map;
    }
    
    /**
     * Removes the whole storage element under this plugin's ID, which drops everything save wrote,
     * and then writes the description back so the removal persists.
     */
    @Override
    public void cleanStorage(IProject project, ICProjectDescription cachedProjectDescription) {
        boolean isCached = cachedProjectDescription != null;
        ICProjectDescription projectDescription = isCached ? cachedProjectDescription : CoreModel.getDefault().getProjectDescription(project);
        
        try {
            if (projectDescription != null) {
                projectDescription.removeStorage(Activator.getDefault().getPluginID());
                CoreModel.getDefault().setProjectDescription(project, projectDescription);
            }
        }
        catch (CoreException e) {
            Reporter.log(e);
        }
    }

    /**
     * Keeps only registry elements named "linker" and wraps each one in a LinkerScriptExtension,
     * in the order the registry returns them. The result is a new list on every call.
     */
    public List<AbstractLinkerScriptHandler> getLinkerScripts() {
        ArrayList<AbstractLinkerScriptHandler> linkerList = new ArrayList<AbstractLinkerScriptHandler>();
        
        IExtensionRegistry reg = Platform.getExtensionRegistry();
        IConfigurationElement[] extensions = reg.getConfigurationElementsFor(EXTENSION_LINKER_ID);
        for (IConfigurationElement element : extensions) {
            if (element.getName().equals(ChipVendorDatabase.ELEMENT_LINKER)) {
                linkerList.add(new LinkerScriptExtension(element));
            }
        }
        return linkerList;
    }

    public List<AbstractDbgCfg> getConfigurations() {
        ArrayList<AbstractDbgCfg> list = new ArrayList<AbstractDbgCfg>();
        
        // search extensions for configurations
        IExtensionRegistry reg = Platform.getExtensionRegistry();
        ArrayList<AbstractDbgCfg> dceGeneric = new ArrayList<AbstractDbgCfg>();
        IConfigurationElement[] extensions = reg.getConfigurationElementsFor(EXTENSION_DEBUG_ID);
        
        // Elements that set none of vendor, name, processor or chip are skipped. Generic-vendor
        // configurations are collected separately so they can be added again after the whole list.
        for (IConfigurationElement element : extensions) {
            AbstractDbgCfg dce = new InternalDbgCfgExtension(element);
            if (!dce.isNull()) {
                if (dce.isGenericVendor()) {
                    dceGeneric.add(dce);
                }
                // add to general list
                list.add(dce);
            }
        }
        // add generic
        list.addAll(dceGeneric);

        return list;
    }

    /**
     * Reads without asking for a writable description. It returns null when there is no
     * description, no storage element, or a CoreException (which is logged); otherwise the
     * inherited storage lookup gives the value.
     */
    @Override
    public String getEntry(IProject project, String entry) {
        ICProjectDescription projectDescription = CoreModel.getDefault().getProjectDescription(project, false);
        if (projectDescription != null) {
            try {
                ICStorageElement storage = projectDescription.getStorage(Activator.getDefault().getPluginID(), false);
                if (storage != null) {
                    return getEntry(storage, entry);
                }
            }
            catch (CoreException e) {
                Reporter.log(e);
            }
        }
        return null;
    }

    public void refresh(boolean recreate, IProgressMonitor monitor) throws Exception {
        // no operation
    }

    /**
     * Every chip shares the same install path, the binaries home.
     */
    public IPath getInstallPath(ChipVendor chip) {
        return Utils.getBinariesHome();
    }

    /**
     * Returns a new single-element list on each call, so a caller can change it without affecting
     * later results.
     */
    public List<IPath> getFlashPaths(ChipVendor chip) {
        List<IPath> paths = new ArrayList<IPath>();
        paths.add(Utils.getLinkServerFlashHome());
        return paths;
    }

    public String getVendorFamily(ChipVendor chipVendor) {
        return null;
    }

    @Override
    public boolean isInstalled() {
        return true;
    }

    /**
     * A project matches when it has no storage element under the fixed data-model ID. A missing
     * description or a CoreException also leaves storage null, so those cases count as a match.
     */
    @Override
    public boolean matchPart(IProject project, ChipVendor chipVendor) {
        ICProjectDescription projectDescription = CoreModel.getDefault().getProjectDescription(project, false);
        ICStorageElement storage = null;
        try {
            if (projectDescription != null) {
                storage = projectDescription.getStorage("com.nxp.mcuxpresso.core.datamodels", false);
            }
        }
        catch (CoreException e) {
            Reporter.log(e);
        }
        
        return storage == null;
    }

    public String getOverride(String key, ChipVendor chipVendor) {
        return null;
    }

    /**
     * Claims the project for this database only when it has no "sdkName" entry, and returns null
     * otherwise.
     */
    public Class getProjectClass(IProject project) {
        String manifestName = getEntry(project, "sdkName");
        return manifestName == null ? ChipVendorDatabase.class : null;
    }

    public String adaptCommand(ChipVendor chip, String command) {
        return command;
    }
    
    public void updateLaunch(IConfiguration buildConfig, ChipVendor chip, ILaunchConfigurationWorkingCopy wc, IProject project) {

    }

    public void refreshProjects() {        
    } 
    
    public boolean isSDKMulticore(ChipVendor chipVendor) {
        return false;
    }
    
    public String getCoreId(IProject project, ChipVendor cv) {
        return null;
    }

    public List<String> getCores(ChipVendor chipVendor) {
        return null;
    } 

    /**
     * Builds the new chip's core map from its info list, keyed and valued by the processor name,
     * so it holds at most one entry; a malformed URL is logged and leaves the map empty. The
     * component notice depends on the databases: the same database gives "not available", and a
     * different one warns that storage will be lost. The detailed status is returned only when
     * newProjectProperties is null; otherwise only the code 0 is returned.
     */
    @Override
    public ChangeChipUtils.ChangeChipStatus changeChipInProject(IProject project, ChipVendor oldChipVendor, ChipVendor newChipVendor, Map<String, String> oldProjectProperties, 
            Map<String, String> newProjectProperties) {
        Map<String, String> newCoresMap = new HashMap<String, String>();
        try {
            InfolistDB infoListDB = new InfolistDB();
            infoListDB.createFromURL(Utils.toURL(newChipVendor.getXMLFile()), newChipVendor.getChip());
            Optional.ofNullable(infoListDB.getConfigInfo())
                    .ifPresent(configInfo -> newCoresMap.put(configInfo.getProcessorName(), configInfo.getProcessorName()));
            infoListDB.dispose();
        }
        catch (MalformedURLException e) {
            Reporter.log(e);
        }
        
        Map<ChangeChipUtils.BasicComponentInformation, Boolean> oldProjectComponentsMap = oldChipVendor.getDb().equals(newChipVendor.getDb())
                ? Map.of(new ChangeChipUtils.BasicComponentInformation(Messages.ChipVendorDatabase_componentsNotAvailable), Boolean.FALSE)
                : Map.of(new ChangeChipUtils.BasicComponentInformation(Messages.ChipVendorDatabase_componentsStorageWillBeLost), Boolean.FALSE);
        
        if (newProjectProperties == null) {
            return new ChangeChipUtils.ChangeChipStatus(0, oldChipVendor.getChip(), newChipVendor.getChip(), newCoresMap, Collections.emptyList(),
                    Arrays.asList(newChipVendor.getChip()), oldProjectComponentsMap);
        }

        return new ChangeChipUtils.ChangeChipStatus(0);
    }


	/**
	 * Both filenames come from the product configuration and are resolved through
	 * Utils.getConfigFile. The constructor calls this a second time to pick up names that may have
	 * changed.
	 */
	private static PartSupportDefinitionFiles getPartSupportDefinitionFiles() {
		String mainFilename = ProductConfiguration.getDirectoryFilename();
		String alternateFilename = ProductConfiguration.getAltDirectoryFilename();
		return new PartSupportDefinitionFiles(mainFilename, Utils.getConfigFile(mainFilename), alternateFilename, Utils.getConfigFile(alternateFilename));
    }

	/**
	 * This database defines no board or device aliases, so both lookups return an empty list.
	 */
	public List<String> getBoardAliases(IProject project, String boardID) {
		return Collections.emptyList();
	}

	public List<String> getDeviceAliases(IProject project, String deviceID) {
		return Collections.emptyList();
	}

	@Override
	public boolean isFreeRTOS(IProject project) {
		return false;
	}

	public boolean isAzureRTOS(IProject project) {
		return false;
	}
	
    /**
     * Parses the chip's XML into an info list and asks it for the link file relative to the chip's
     * install path. It disposes the info list before opening the file. The caller owns the
     * returned stream and must close it, and a missing file propagates as an exception.
     */
    public InputStream getPeripheralsModel(ChipVendor chipVendor, String coreId) throws Exception {
        String urlBase = chipVendor.getInstallPath().toString();
        InfolistDB infoMgr = new InfolistDB();
        File file = chipVendor.getXMLFile();
        infoMgr.createFromURL(Utils.toURL(file), chipVendor.getChip());
        File inputFile = infoMgr.getLinkFile(urlBase);
        infoMgr.dispose();
        return new FileInputStream(inputFile);
    }

    /**
     * This database has no category logo.
     */
    @Override
	public ImageDescriptor getChipCategoryLogo() {
		return null;
	}

}
