/*
 * Wraps one extension configuration element that describes a linker script template. The
 * constructor reads the element's attributes once into fields and maps the nature string to 0, 1
 * or 2. getScriptAsUrl searches in a fixed order: a link_template.ld in the project, then
 * part-specific and generic scripts in two wizard directories, then the declaring bundle. The
 * multicore info is created lazily on the first call to getMulticoreInfo.
 */
package com.fenvavio.advproject.linker;

import com.fenvavio.advproject.Activator;
import com.fenvavio.config.database.partssupport.AbstractLinkerScriptHandler;
import com.fenvavio.config.info.IMulticoreInfo;
import com.fenvavio.utils.general.Reporter;
import com.fenvavio.utils.general.Utils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferenceStore;
import org.osgi.framework.Bundle;

/**
 * Linker file information from extension point
 *
 */
public class LinkerScriptExtension extends AbstractLinkerScriptHandler
{
    /**
     * Attribute names read from the extension element.
     */
    private static final String ATTRIBUTE_VENDOR = "vendor";
    private static final String ATTRIBUTE_SCRIPT = "script";
    private static final String ATTRIBUTE_PROC = "processor";
    private static final String ATTRIBUTE_NATURE = "nature";
    private static final String ATTRIBUTE_PART = "part";
    private static final String ATTRIBUTE_EXCLUDE = "exclude";
    private static final String ATTRIBUTE_CRP_ADDRESS = "crpAddress";
    private static final String ATTRIBUTE_ECRP = "eCRP";
    private static final String ATTRIBUTE_START_SYMBOL = "startSymbol";
    private static final String ATTRIBUTE_TEXT_ALIGN = "text_align";
    private static final String ATTRIBUTE_DATA_ALIGN = "data_align";
    private static final String ATTRIBUTE_BSS_ALIGN = "bss_align";
    private static final String ATTRIBUTE_STACK_SECTION_NAME = "stack_section";
    private static final String ATTRIBUTE_MTB_SUPPORTED = "mtb_supported";
    private static final String ATTRIBUTE_MULTICORE_INFO = "multicoreInfo";
    private static final String ATTRIBUTE_IOH_INFO = "iohInfo";

	private final String startSymbol;

	private final String proc;

	private final String part;

	private final String textAlign;

	private final String mtbSupported;

	private final String bssAlign;
	private final String crpAddress;
	private final String eCRP;

	private final String dataAlign;
	private final String stackSectionName;

	private final String vendor;
    private final String script;

    /**
     * 0 = C, 1 = C++, 2 = both. An unrecognised nature string leaves the field at its default of
     * 0.
     */
    private int nature;
    private IMulticoreInfo multicoreInfo;
    /**
     * Makes sure createExecutableExtension is attempted only once, even when it fails and
     * multicoreInfo stays null.
     */
    private boolean multicoreInfoAllocated = false;
    
	private final IConfigurationElement element;
    private final IExtension extension;
    /**
     * Stays null when the attribute is absent or when parsing it threw.
     */
    private IOHInfo iohInfo;
    private String exclude;

	/**
     * Constructor.
     *
     * @param element
     */
    public LinkerScriptExtension(IConfigurationElement element)
    {
        this.element = element;
        this.extension = element.getDeclaringExtension();

        this.vendor = element.getAttribute(ATTRIBUTE_VENDOR);

        // 0 = C, 1 = C++, 2 = both
        String nature = element.getAttribute(ATTRIBUTE_NATURE);
        if (nature == null) {
            this.nature = 2;
        } else if ("c".equals(nature)) {
            this.nature = 0;
        } else if ("cpp".equals(nature)) {
            this.nature = 1;
        } else if ("both".equals(nature)) {
            this.nature = 2;
        }

        String script = element.getAttribute(ATTRIBUTE_SCRIPT);
        if (script == null) {
            // Nature 0 selects the generic C script, and both 1 and 2 select the C++ one.
            if (this.nature == 0) {
                script = "platform:/plugin/com.fenvavio.advproject/linker/generic_c.ld"; //$NON-NLS-1$
            } else {
                script = "platform:/plugin/com.fenvavio.advproject/linker/generic_cpp.ld"; //$NON-NLS-1$
            }
        }
        this.script = script;

        this.proc = element.getAttribute(ATTRIBUTE_PROC);
        this.part = element.getAttribute(ATTRIBUTE_PART);
        this.crpAddress = element.getAttribute(ATTRIBUTE_CRP_ADDRESS);
        this.eCRP = element.getAttribute(ATTRIBUTE_ECRP);
        this.startSymbol = element.getAttribute(ATTRIBUTE_START_SYMBOL);
        this.textAlign = element.getAttribute(ATTRIBUTE_TEXT_ALIGN);
        this.dataAlign = element.getAttribute(ATTRIBUTE_DATA_ALIGN);
        this.bssAlign = element.getAttribute(ATTRIBUTE_BSS_ALIGN);
        this.mtbSupported = element.getAttribute(ATTRIBUTE_MTB_SUPPORTED);
        this.stackSectionName = element.getAttribute(ATTRIBUTE_STACK_SECTION_NAME);
        this.exclude = element.getAttribute(ATTRIBUTE_EXCLUDE);

        String ioh_info = element.getAttribute(ATTRIBUTE_IOH_INFO);
        if (ioh_info != null) {
        	try {
				this.iohInfo = new IOHInfo(ioh_info);
			} catch (Exception e) {
				// The failure is reported instead of thrown, so construction still succeeds, with
				// iohInfo left null.
				Activator.getDefault().reportException(e);
			}
        }
    }

    /**
     * Try to obtain Url as a resource from this bundle.
     *
     * @return URl if found, null if not
     */
    private URL getScriptFromBundle(IPath partPath, IPath scriptPath)
    {
        URL url = null;
        // Searches the bundle that declared the extension, first for the part-specific path, then
        // for the generic path. As a last step the script string itself is resolved as a URL, such
        // as the platform:/plugin default. A malformed URL leaves the result null.
        Bundle bundle = Platform.getBundle(getExtensionId());
        url = FileLocator.find(bundle, partPath, null);
        if (url == null) {
            url = FileLocator.find(bundle, scriptPath, null);
        }
        if (url == null) {
            try {
                url = FileLocator.find(new URL(scriptPath.toString()));
            } catch (MalformedURLException e) {
                // Do nothing
            }
        }

        return url;
    }

    private URL getURL(IPath root, IPath scriptPath)
    {
        // Returns a file URL only when root/scriptPath exists on disk.
        File file = root.append(scriptPath).toFile();
        if (file.exists()) {
            try {
                return file.toURI().toURL();
            } catch (MalformedURLException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * @return the extension's ID string
     */
	public String getExtensionId()
    {
        // Used as the bundle symbolic name in getScriptFromBundle.
        return extension.getNamespaceIdentifier();
    }

    @Override
	public String getStartSymbol()
    {
        return startSymbol;
    }

    @Override
	public String getTextAlign()
    {
		// The text, bss and data alignments all pass through the inherited
		// getpartAlignOverrideValue, and the raw attribute value may be null.
		return getpartAlignOverrideValue(textAlign);
	}

    @Override
	public String getBssAlign()
    {
		return getpartAlignOverrideValue(bssAlign);
	}

    @Override
    public String getMtbSupported()
    {
        return mtbSupported;
    }

    @Override
	public String getIohMemory(String chip)
    {
        if (this.iohInfo != null) {
            return this.iohInfo.getMemory(chip);
        } else {
            return null;
        }
    }

	@Override
	public String geteCRP() {
		return eCRP;
	}

	@Override
	public String getCrpAddress() {
		return crpAddress;
	}

	@Override
	public String getDataAlign() {
		return getpartAlignOverrideValue(dataAlign);
	}

	@Override
	public String getStackSectionName() {
		return stackSectionName;
	}

    @Override
    public IMulticoreInfo getMulticoreInfo()
    {
    	if(!multicoreInfoAllocated) {
    		// The flag is set before the attempt, so a failed creation is not retried.
    		multicoreInfoAllocated = true;
	        try {
	            // Instantiates the class named by the multicoreInfo attribute. A CoreException
	            // leaves the result null.
	            multicoreInfo = (IMulticoreInfo)element.createExecutableExtension(ATTRIBUTE_MULTICORE_INFO);
	        } catch (CoreException e) {
	        	// do nothing, multicoreInfo stays null
	        }
    	}
        return multicoreInfo;
    }

    /**
     * Get script as URL. Find in project or plugin
     *
     * @param project
     * @param chip
     * @return URL of script or null
     */
    @Override
	public URL getScriptAsUrl(IProject project, String chip, String natureString)
    {
        URL url = null;

        IPath scriptPath = new Path(script);

    	// Replaces the script's file name with chip plus the nature number and keeps the
    	// extension. For example, script .../linker/generic_c.ld with chip "abc" and nature 0
    	// gives .../linker/abc0.ld.
    	IPath partPath = scriptPath.removeLastSegments(1).append(String.format("%s%s", chip, nature)).addFileExtension(scriptPath.getFileExtension());

        //First check for linker template file in specified location
        IPreferenceStore store = Activator.getDefault().getPreferenceStore();
        // Project-relative directory taken from the "linkscriptdir" preference. A link_template.ld
        // found there takes precedence over every other location.
        IPath templatePath = new Path(store.getString("linkscriptdir"));

		templatePath = templatePath.append("link_template.ld");

        IFile template = project.getFile(templatePath);
        if(template.exists()) {
            try {
                url = template.getLocationURI().toURL();
            } catch (MalformedURLException e) {
                Activator.getDefault().trace(e);
            }
        }

        // Fallback order: legacy wizard home (part path, then generic path), then the Wizards
        // directory beside the binaries home's parent (same two paths), then the bundle.
        if (url == null) {
            IPath wizHomeLegacy = Utils.getWizardHome();
            IPath wizHomeLinkServerPack = Utils.getLinkServerBinariesHome().removeLastSegments(1).append("Wizards");

            try {
                url = getURL(wizHomeLegacy, partPath);
                if (url == null) {
                    url = getURL(wizHomeLegacy, scriptPath);
                }
                if (url == null) {
                    url = getURL(wizHomeLinkServerPack, partPath);
                }
                if (url == null) {
                    url = getURL(wizHomeLinkServerPack, scriptPath);
                }
            }
            catch (Exception e) {
            	// Any exception ends the directory search. The bundle lookup below still runs if
            	// nothing was found.
            	Reporter.log(e);
            	// nothing found so just use default
            }

            if (url == null) {
                // .. then look for linker files in this bundle
                url = getScriptFromBundle(partPath, scriptPath);
            }
        }

        // Traces the chosen URL, or "null" when no location matched.
        Activator.getDefault().trace("Using linker template:" + ((url == null)?"null":url.toExternalForm()));

        return url;
    }

    /**
     * @return the script
     */
    @Override
	public String getScriptName()
    {
        return script;
    }

	public boolean isGenericVendor()
    {
        // A vendor attribute of exactly ".*" marks the entry as generic.
        return ".*".equals(vendor);
    }

	public boolean matchProjectType(boolean isInternalPartSupport)
    {
    	// The result is the flag passed in, with no further check on this extension.
    	return isInternalPartSupport;
    }

	public int getNature() {
		return nature;
	}

	public String getPart() {
		return part;
	}

	public String getProc() {
		return proc;
	}

	public String getVendor() {
		return vendor;
	}

	public String getExclude() {
		return exclude;
	}

	@Override
	public String getFlashSecurityAddress() {
		// No flash security address, and no metadata from the two methods below, is provided by
		// this handler.
		return null;
	}

	public Map<String, String> getAllMetadata() {
		return null;
	}

	@Override
	public String getMetadata(String key) {
		return null;
	}

	@Override
	public String adaptCore(String processor, IProject project) {
		// no fix-ups required
		return processor;
	}

}
