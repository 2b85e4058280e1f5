/*
 * Property page that stores one project's SVD file path. createContents resolves the project
 * through initProperties, then builds MCUSettingsCommonPageUI for it. For a library project it
 * hides that UI and shows an information message. performOk and performApply both read the path
 * from the UI's SVD gadget and store it in the project.
 */
package com.fenvavio.advproject.properties;

import com.fenvavio.advproject.common.MCUSettingsCommonPageUI;
import com.fenvavio.config.database.partssupport.AbstractChipConfigurationDatabase;
import com.fenvavio.utils.general.ProjectUtils;

import org.eclipse.cdt.ui.newui.AbstractPage;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class MCUSettingsPropertyPage extends AbstractPage {
	
	private boolean isLibProject = false;
    private IProject project;
    
    MCUSettingsCommonPageUI mcuPage; 
    
    public MCUSettingsPropertyPage() {
    }
    
    @Override
    protected Control createContents(Composite parent) {
    	// Must run first, because the UI constructor takes the project it resolves.
    	initProperties();

    	mcuPage = new MCUSettingsCommonPageUI(project); 
        Control control = mcuPage.createContents(parent);
        if(isLibProject) {
        	mcuPage.setVisible(false);
        	// The message text is formatted with the control object as its argument.
        	final String message = NLS.bind(Messages.MCUSettingsPropertyPage_1, control);
        	setMessage(message, INFORMATION);
        }
        return control;
    }
    
    /**
     * initializes class field
     */
    public void initProperties () {
        IAdaptable adaptable = getElement();
        if(adaptable.getAdapter(IProject.class) != null) {
            this.project = adaptable.getAdapter(IProject.class);
        }
        
        Assert.isNotNull(this.project);
        isLibProject = ProjectUtils.isLibraryProject(this.project);
    }
    
    @Override
    public void performApply() {
        apply();
    }
    
    @Override
    public void performDefaults() {
    	mcuPage.performDefaults();
    }
    
    @Override
    public boolean performOk() {
        // The store result is returned, so a failed store keeps the preference dialog from
        // closing.
        return apply();
    }
    
    /**
     * Stores the selected SVD path in the project.
     * 
     * @return result of storing the SVD path
     */
    private boolean apply() {
    	String svdFile = mcuPage.getSVDGaget().getSvdFile();
    	// An empty text is passed on as an empty path; nothing is validated here.
    	return AbstractChipConfigurationDatabase.setSvdPathInProject(project, svdFile);
    }
    
	@Override
	protected boolean isSingle() {
		return true;
	}
}
