/*
 * Lets the user choose the chip (part) for one project and writes that choice back into the
 * project. createContents first calls initProperties, which finds the project behind the page
 * element, fills a Properties map with flags, and builds a working-copy TargetConfig, either
 * cloned from the registered one or built from the project. MCUCommonPageUI edits that copy
 * through getTargetConfig and exchanges values through getProperty and setProperty. performOk and
 * performApply both call apply, which compares the stored chip with the working copy's chip and
 * updates SDK defines. It then registers or copies the config, rewrites the chip properties and
 * resets the SDK nature. initProperties must run before apply, since apply reads mcuPage and the
 * working copy.
 */
package com.fenvavio.advproject.properties;

import com.fenvavio.advproject.Activator;
import com.fenvavio.advproject.common.CommonProjectUtils;
import com.fenvavio.advproject.common.IMCUPageCallbacks;
import com.fenvavio.advproject.common.MCUCommonPageUI;
import com.fenvavio.advproject.preferences.IAdvprojectConstants;
import com.fenvavio.config.ChangeChipUtils;
import com.fenvavio.config.database.ChipVendor;
import com.fenvavio.config.database.TargetConfig;
import com.fenvavio.config.database.TargetConfigDatabase;
import com.fenvavio.config.database.partssupport.AbstractChipConfigurationDatabase;
import com.fenvavio.config.database.partssupport.PartSupportConfiguration;
import com.fenvavio.utils.config.ProductConfiguration;
import com.fenvavio.utils.general.ProjectUtils;
import com.fenvavio.utils.general.Reporter;
import com.nxp.mcuxpresso.core.datamodels.interfaces.ISDKProjectHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Stream;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.ui.newui.AbstractPage;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class MCUPropertyPage extends AbstractPage implements IMCUPageCallbacks {
	
    /**
     * Nature id that gates the calls to the SDK project handler; resetNature adds it to the
     * project or removes it.
     */
    private static final String SDK_NATURE = "com.nxp.mcuxpresso.core.datamodels.sdkNature"; //$NON-NLS-1$

    /**
     * Null while no config is registered for the project name; apply then creates and registers
     * it, and on later applies copies the working copy into it.
     */
    private TargetConfig initialTargetConfig; // in database
    /**
     * Replaced by performDefaults; apply reads it, and the UI edits it through getTargetConfig.
     */
    private TargetConfig workingCopyTargetConfig; // temp
    
    private boolean isMcuProject = false;
    private boolean isLibProject = false;
    
    private IProject project;
    
    /**
     * Rebuilt on each initProperties call; a key that is absent reads back as an empty string
     * through getProperty.
     */
    private Properties properties; // temporary
    
    IPreferenceStore store;
    private MCUCommonPageUI mcuPage;
    /**
     * Chip at page open or at the last apply; apply compares it with the working copy's chip to
     * detect a part change, then replaces it with the new chip.
     */
    private ChipVendor initialChip;
    
    /**
     * Handed to MCUCommonPageUI; set true only after an old-style generic project's memory map was
     * imported in initProperties.
     */
    private boolean preserveConfigurationEnabled = false;
    
    public MCUPropertyPage() {
        this.store = Activator.getDefault().getPreferenceStore();
    }
    
    @Override
    protected Control createContents(Composite parent) {
    	// Must run before the UI is built, because initProperties may set
    	// preserveConfigurationEnabled, which the constructor receives.
    	initProperties();

    	mcuPage = new MCUCommonPageUI(this, store, preserveConfigurationEnabled);
        return mcuPage.createContents(parent);
    }
    
    public String getProperty(String key) {
        return properties.getProperty(key, ""); //$NON-NLS-1$
    }
    
    @Override
    public TargetConfig getTargetConfig() {
        return workingCopyTargetConfig;
    }
    
    /**
     * initializes class field
     */
    public void initProperties () {
        IAdaptable adaptable = getElement();
        // If the element does not adapt to IProject, project keeps its previous value, and on a
        // fresh page the Assert below fails.
        if(adaptable.getAdapter(IProject.class) != null) {
            this.project = adaptable.getAdapter(IProject.class);
        }
        this.properties = new Properties ();
        
        Assert.isNotNull(this.project);
        String projectName = this.project.getName();
        setProperty("project", projectName); //$NON-NLS-1$
        // Every non-make project counts as a chip project; the linkerscript flag also requires a
        // non-library project and the managed flag.
        this.isMcuProject = !ProjectUtils.isMakeProject(this.project);
        boolean managed = CommonProjectUtils.getManagedFlag(this.project);
        boolean linkerscript = isMcuProject && !ProjectUtils.isLibraryProject(this.project) && managed;
        this.properties.setProperty("linkerscript", Boolean.toString(linkerscript)); //$NON-NLS-1$
        
        this.isLibProject = ProjectUtils.isLibraryProject(this.project);
        this.properties.setProperty("isLibProject", Boolean.toString(isLibProject));
        
        // A null lookup by project name means nothing is registered yet, so the working copy is
        // built from the project itself.
        this.initialTargetConfig = TargetConfig.findTargetConfig(projectName);
        if (initialTargetConfig==null) {
            try {
                this.workingCopyTargetConfig = new TargetConfig(this.project);
                
                // try to get more from old definition file...
                if (workingCopyTargetConfig.isGeneric()) {
                    // this may be old project - try it
                    if (workingCopyTargetConfig.getGenericException()!=null) {
                        // in old-style generic definition project we can try 
                        // "find" it using older algorithm and then import memory map 
                        final ByteArrayOutputStream out = new ByteArrayOutputStream();
                        // The older lookup is used only for the bytes it writes into out; the
                        // object it builds is discarded and its failures are only logged.
                        try {
                            new TargetConfig(this.project, out);
                        } catch (Exception e) {
                            Reporter.log(e);
                        }
                        // Without a running workbench, neither the dialog nor the memory import
                        // happens, and preserveConfigurationEnabled stays false.
                        if (PlatformUI.isWorkbenchRunning()) {
                            final String message = NLS.bind(Messages.MCUPropertyPage_0, workingCopyTargetConfig.getGenericException().getMessage());
                            final Shell shell = Display.getCurrent().getActiveShell();
                            final org.eclipse.jface.dialogs.MessageDialog dialog = new org.eclipse.jface.dialogs.MessageDialog(
                                    shell, ProductConfiguration.getProductName(), null,
                                    message,
                                    org.eclipse.jface.dialogs.MessageDialog.INFORMATION, 0, new String[] { IDialogConstants.OK_LABEL });
                            dialog.open();
                            // The bytes the older lookup wrote are imported as the memory map of
                            // the working copy, under its project name.
                            workingCopyTargetConfig.getInfolistDB().getConfigInfo().importMemory(new ByteArrayInputStream(out.toByteArray()), workingCopyTargetConfig.getProjectName());
                            preserveConfigurationEnabled = true;
                        }
                    }
                }

            } catch (Exception e) {
                // Any failure leaves the working copy null, which the check below turns into an
                // error message and an invalid page.
                workingCopyTargetConfig = null;
                Reporter.log(e);
            }
            if (workingCopyTargetConfig==null) {
                setErrorMessage("Unable to find part support!"); //$NON-NLS-1$
                setValid(false);
            }
        } else {
            // Edits go to a copy, so the registered config changes only when apply runs.
            this.workingCopyTargetConfig = new TargetConfig(initialTargetConfig);
        }
        
        if(this.workingCopyTargetConfig != null) {
        	// With no working copy, initialChip stays null, and apply then treats any selected
        	// chip as a first part.
        	this.initialChip = this.workingCopyTargetConfig.getVendorPackage();
        }
    }
    
    @Override
    public void performApply() {
        apply();
    }
    
    @Override
    public void performDefaults() {
        // With nothing registered, the defaults are an empty TargetConfig, not one rebuilt from
        // the project.
        if (initialTargetConfig == null) {
            workingCopyTargetConfig = new TargetConfig();
        } else {
            workingCopyTargetConfig = new TargetConfig(initialTargetConfig);
        }
        mcuPage.performDefaults();
    }
    
    @Override
    public boolean performOk() {
        apply();
        return true;
    }
    
    /**
     * copies the working copy into the target config
     * <br>updates project in target config
     * <br>stores the chip settings in the project
     */
    private void apply() {
    	ChipVendor oldChip = this.initialChip;
    	ChipVendor newChip = this.workingCopyTargetConfig.getVendorPackage();
    	// A change needs both chips present. Any difference in chip, vendor or database class
    	// counts: the same chip and vendor served by a database of another class is still a
    	// change.
    	boolean chipChanged = (oldChip != null) && (newChip != null) &&  
    			(!newChip.getChip().equals(oldChip.getChip()) || !newChip.getVendor().equals(oldChip.getVendor()) || !newChip.getDb().getClass().equals(oldChip.getDb().getClass()));	
    	// Nothing is written when the memory configuration was not edited and the chip is the
    	// same; a first part, where there was none, is written.
    	if (!workingCopyTargetConfig.getInfolistDB().getConfigInfo().wasEdited() && !chipChanged && (oldChip != null || newChip == null)) return;
        
    	// The old part's defines must be removed before copyFromClone below overwrites the registered config,
    	// because the package is read from it.
    	if(chipChanged && (initialTargetConfig != null)) {
		    // Failures while removing defines are logged, and apply goes on.
		    try {
                if(project.hasNature(SDK_NATURE)) {
                    ISDKProjectHandler handler = Platform.getAdapterManager().getAdapter(project, ISDKProjectHandler.class);
                    if(handler != null) {
                        // The defines to remove are keyed by the old config's "package" map entry.
                        handler.removeDefinesForPartNumber(initialTargetConfig.getMap().get("package")); //$NON-NLS-1$
    	        		handler.fireListeners();
                    }
	        	}	
		    } catch (Exception e) {
		        Reporter.log(e);
		    }
    	}
    	
        if (initialTargetConfig == null) {
            // First apply: the clone, bound to the project, is added to the default database after
            // the working copy is removed from it.
            initialTargetConfig = new TargetConfig(workingCopyTargetConfig);
            initialTargetConfig.setProject(project);
            TargetConfigDatabase.getDefault().remove(workingCopyTargetConfig);
            try {
                TargetConfigDatabase.getDefault().add(initialTargetConfig);
            } catch (Exception e) {
                Reporter.log(e);
            }
        } else {
            // Later applies update the registered object in place instead of replacing it.
            initialTargetConfig.copyFromClone(workingCopyTargetConfig);
            initialTargetConfig.setProject(project);
        }
        
        boolean allowMakefileMCUSettings = Activator.getDefault().getPreferenceStore().getBoolean(IAdvprojectConstants.P_ALLOW_MAKEFILE_MCU_SETTINGS);
        // Chip properties are rewritten only for non-make projects unless the preference allows
        // make projects; the SDK defines below are updated either way.
        if (allowMakefileMCUSettings || !ProjectUtils.isMakeProject(project)) {
        	HashMap<String, String> newProjectProperties = new HashMap<String, String>();
        	// With no previous chip, the carried-over properties start empty; otherwise they are
        	// loaded from the old chip for this project.
        	Map<String, String> currentProjectProperties =  oldChip == null ? new HashMap<String, String>() : oldChip.load(project);
	    	
        	// Without clean storage, only the core, coreId, role and package keys that exist are
        	// carried over. With clean storage, all old properties are copied, and the dialog may
        	// override some of them.
        	if(!mcuPage.isCleanStorage()) {
        		Stream.of("core", "coreId", "role", "package")
	        			.filter(key -> currentProjectProperties.containsKey(key))
	        			.forEach(key -> newProjectProperties.put(key, currentProjectProperties.get(key)));	
	        }else {
	        	newProjectProperties.putAll(currentProjectProperties);	
	        	if(chipChanged) {
	        		// The first call passes null for the new properties, and its status feeds the
	        		// dialog. The second call below repeats it with the user's selections.
	        		ChangeChipUtils.ChangeChipStatus changeChipStatus = newChip.getDb().changeChipInProject(project, oldChip, newChip, currentProjectProperties, null);
		    		if(changeChipStatus != null) {
		    			final ChangeChipUtils.ChangeDeviceUI.ChangeChipStatusDialog changeChipStatusDialog = new ChangeChipUtils.ChangeDeviceUI.ChangeChipStatusDialog(Display.getCurrent().getActiveShell(), changeChipStatus);
		    			changeChipStatusDialog.open();
						// An empty selection keeps the carried-over value for that key.
						if(!changeChipStatusDialog.getSelectedBoard().isEmpty()) {
							newProjectProperties.put("boardId", changeChipStatusDialog.getSelectedBoard());//$NON-NLS-1$
	        			}
						if(!changeChipStatusDialog.getSelectedPackage().isEmpty()) {
							newProjectProperties.put("package", changeChipStatusDialog.getSelectedPackage());//$NON-NLS-1$
	        			}
						if(!changeChipStatusDialog.getSelectedCore().isEmpty()) {
							// "core" is set only when the selected core id maps to a name in the
							// status's new cores, whereas coreId always takes the selection.
							if(changeChipStatus.getNewCores().containsKey(changeChipStatusDialog.getSelectedCore())) {
								newProjectProperties.put("core", changeChipStatus.getNewCores().get(changeChipStatusDialog.getSelectedCore()));//$NON-NLS-1$
		        			}
							newProjectProperties.put("coreId", changeChipStatusDialog.getSelectedCore());//$NON-NLS-1$
	        			}		
						
						changeChipStatus = newChip.getDb().changeChipInProject(project, oldChip, newChip, currentProjectProperties, newProjectProperties);
						// Only an OK result merges the new properties into the registered map,
						// whose "package" value the SDK defines below then use.
						if(changeChipStatus.isOK()) {
							this.initialTargetConfig.getMap().putAll(newProjectProperties);
						}
	       			}
	        	}
	        }
			        
	        // gccname is stored only when a "core" entry exists and its mapped name is non-null.
	        Optional.ofNullable(newProjectProperties.get("core")) //$NON-NLS-1$
	        		.map(coreName -> this.initialTargetConfig.getGCCName(coreName))
	        		.ifPresent(gccCoreName -> this.properties.put("gccname", gccCoreName));//$NON-NLS-1$ 
    		
        	this.initialTargetConfig.setFlashDriver(this.mcuPage.getFlashDriver());
        	setProperty("flashdriver", mcuPage.getFlashDriver());//$NON-NLS-1$ 
	        		
        	// One cached description is shared by cleanStorage and both saves, so they all write
        	// to the same object.
        	final ICProjectDescription cachedProjectDescription = CoreModel.getDefault().getProjectDescription(project, true);
        	// Storage of both the old (if any) and the new chip database is cleaned before saving.
        	if (mcuPage.isCleanStorage()) {
        		if (oldChip != null) oldChip.getDb().cleanStorage(project, cachedProjectDescription);
	        	newChip.getDb().cleanStorage(project, cachedProjectDescription);
        	}
        	try {
                project.setSessionProperty(AbstractChipConfigurationDatabase.MANIFEST_NAME_PROPERTY, null);
                project.setSessionProperty(AbstractChipConfigurationDatabase.PROP_RESET, null);
            } catch (CoreException e) {
                Reporter.log(e);
            }
        	
        	// The chip properties are saved first and the target config second, into the same
        	// description; natures are then reset from the new chip's database.
        	newChip.save(project, null, newProjectProperties, cachedProjectDescription);    
	    	this.initialTargetConfig.save(cachedProjectDescription, null);
	    	resetNature(newChip.getDb());
        }
        try {
            if(project.hasNature(SDK_NATURE)) {
            	ISDKProjectHandler handler = Platform.getAdapterManager().getAdapter(project, ISDKProjectHandler.class);
                if(handler != null) {
	        		// Defines are added for the current "package" entry, which may come from the
	        		// dialog's selection.
	        		handler.addDefinesForPartNumber(initialTargetConfig.getMap().get("package")); //$NON-NLS-1$
	        		handler.fireListeners();
	        	}
        	}
        } catch (Exception e) {
            Reporter.log(e);
        }
        
        // A second apply on the same page now compares against the chip just saved.
        this.initialChip = newChip; 
        PartSupportConfiguration.getInstance().refreshProjects();
    }

    private void resetNature(AbstractChipConfigurationDatabase chipDB) {
    	try {
			final IProjectDescription projectDescription = this.project.getDescription();
			final String[] projectNatures = projectDescription.getNatureIds();
			
			List<String> updatedProjectNatures = new ArrayList<>(Arrays.asList(projectNatures));
	        
			// The SDK nature is added when the chip database is not installed and removed when it
			// is; the contains check keeps it from being listed twice.
			if(!chipDB.isInstalled()) {
				if(!updatedProjectNatures.contains(SDK_NATURE)) updatedProjectNatures.add(SDK_NATURE); 
			}else {
				updatedProjectNatures.remove(SDK_NATURE); 
			}      		                    
			projectDescription.setNatureIds(updatedProjectNatures.toArray(new String[updatedProjectNatures.size()]));
	        // The new nature list is written to the project, and the project is then refreshed one
	        // level deep.
	        this.project.setDescription(projectDescription, new NullProgressMonitor());
	        this.project.refreshLocal(IResource.DEPTH_ONE, new NullProgressMonitor());
    	}catch (CoreException e) {
    		Reporter.log(e);
		}
	}
	
	/**
     * Sets property value. If value is null, then property is removed.
     */
    @Override
    public void setProperty(String key, String value) {
        if (value == null) {
            properties.remove(key);
        } else {
            properties.setProperty(key, value);
        }
    }

    @Override
	public void setVisible(boolean state) {
		super.setVisible(state);
		if(state) {
			// The UI is told only when the page is shown, not when it is hidden.
			mcuPage.setVisible(state);
		}
	}

	@Override
	protected boolean isSingle() {
		return true;
	}
}
