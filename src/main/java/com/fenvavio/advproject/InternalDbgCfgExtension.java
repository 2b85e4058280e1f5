/*
 * Wraps one debug-configuration element from the extension registry. The constructor reads every
 * attribute once into fields, parses the optional version bounds and the debug connection, and
 * tries to create an optional handler for missing required settings; after that the getters only
 * return stored values. getHrefAsUrl looks for the href first in the plugin that declared the
 * element, then under the binaries home. matchesVersion checks a version string against the
 * inclusive bounds.
 */
package com.fenvavio.advproject;

import com.fenvavio.config.database.ChipVendor;
import com.fenvavio.config.database.TargetConfig;
import com.fenvavio.config.database.TargetConfigDatabase;
import com.fenvavio.config.database.partssupport.AbstractDbgCfg;
import com.fenvavio.config.database.partssupport.IDbgCfgRequiredHandler;
import com.fenvavio.utils.general.Utils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Properties;
import java.util.regex.Matcher;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

/**
 * Holds a debug configuration definition read from an extension element.
 * Implements {@link AbstractDbgCfg} to provide access to same.
 */
public class InternalDbgCfgExtension extends AbstractDbgCfg
{

    /**
     * Attribute names read from the extension element; each getAttribute call returns null when
     * the element does not set that attribute.
     */
    private final static String ATTRIBUTE_VENDOR = "vendor";
    private final static String ATTRIBUTE_NAME = "name";
    private final static String ATTRIBUTE_HREF = "href";
    private final static String ATTRIBUTE_PROC = "processor";
    private final static String ATTRIBUTE_MULTICORE_CONFIG = "multicoreConfig";
    private final static String ATTRIBUTE_DEBUG_CONNECTION = "debug_connection";
    private final static String ATTRIBUTE_VERSION_MIN = "version_min";
    private final static String ATTRIBUTE_VERSION_MAX = "version_max";
    private final static String ATTRIBUTE_REQUIRED_HANDLER = "requiredHandler";
    private final static String ATTRIBUTE_CHIP = "chip";
    private final static String ATTRIBUTE_PRODUCT_INCLUDE = "productInclude";
    private final static String ATTRIBUTE_PRODUCT_EXCLUDE = "productExclude";

    // Vendor value marking a generic configuration
    private final static String GENERIC_VENDOR = ".*";

    private final String vendor;
    private final String name;
    private final String href;
    private final String proc;
    private final String chip;
    private final String productInclude;
    private final String productExclude;
    private final String multicoreConfig;
    /**
     * A null bound places no limit on that side of the version range.
     */
    private final Version versionMin;
    private final Version versionMax;
    private final IExtension extension;
    /**
     * Stays null when the element names no handler or the handler cannot be created.
     */
    private IDbgCfgRequiredHandler requiredHandler;
    private final DebugConnection debugConnection;


    /**
     * Constructor from supplied {@link IConfigurationElement}
     * @param element
     */
    public InternalDbgCfgExtension(IConfigurationElement element)
    {
        vendor = element.getAttribute(ATTRIBUTE_VENDOR);
        name = element.getAttribute(ATTRIBUTE_NAME);
        href = element.getAttribute(ATTRIBUTE_HREF);
        proc = element.getAttribute(ATTRIBUTE_PROC);
        chip = element.getAttribute(ATTRIBUTE_CHIP);
        multicoreConfig = element.getAttribute(ATTRIBUTE_MULTICORE_CONFIG);
        String v = element.getAttribute(ATTRIBUTE_VERSION_MIN);
        // An unparsable version string makes the OSGi Version constructor throw
        // IllegalArgumentException, which escapes this constructor.
        versionMin = v == null ? null : new Version(v);
        v = element.getAttribute(ATTRIBUTE_VERSION_MAX);
        versionMax = v == null ? null : new Version(v);
        productInclude = element.getAttribute(ATTRIBUTE_PRODUCT_INCLUDE);
        productExclude = element.getAttribute(ATTRIBUTE_PRODUCT_EXCLUDE);
        try
        {
            // createExecutableExtension throws CoreException when the attribute is missing or its
            // class cannot be loaded. Catching it makes the handler optional.
            requiredHandler = (IDbgCfgRequiredHandler) element.createExecutableExtension(ATTRIBUTE_REQUIRED_HANDLER);
        }
        catch (CoreException e)
        {
         // not required
        }
        // The match ignores case and accepts both orders of the combined value, so "JTAG,SWD"
        // gives SWD_JTAG. An absent or unrecognised value, such as "swd, jtag" with a space, stays
        // SWD.
        DebugConnection con = DebugConnection.SWD;
        String dbg = element.getAttribute(ATTRIBUTE_DEBUG_CONNECTION);
        if ("jtag".equalsIgnoreCase(dbg))
        {
            con = DebugConnection.JTAG;
        }
        else if ("swd".equalsIgnoreCase(dbg))
        {
            con = DebugConnection.SWD;
        }
        else if ("swd,jtag".equalsIgnoreCase(dbg) || "jtag,swd".equalsIgnoreCase(dbg))
        {
            con = DebugConnection.SWD_JTAG;
        }
        debugConnection = con;

        // The declaring extension is kept so getHrefAsUrl can find the bundle that contributed
        // this element.
        extension = element.getDeclaringExtension();
    }

    @Override
    public boolean isNull()
    {
        // True only when all four identifying attributes are missing;
        // ChipVendorDatabase.getConfigurations drops such elements.
        if (vendor == null && proc == null && chip == null && name == null)
        {
            return true;
        }
        return false;
    }

    @Override
    public boolean isGenericVendor()
    {
        // A plain string comparison with ".*", not a regex match; a null vendor gives false.
        return GENERIC_VENDOR.equals(vendor);
    }

    public String getChip()
    {
        return chip;
    }

    public String getId()
    {
        // Every configuration of this kind reports the same empty ID.
        return "";
    }

    public URL getHrefAsUrl()
    {
        // If the declaring bundle has no entry at href, the URL is built under the binaries home.
        // For example, href "scripts/a.scp" gives the binaries home followed by "scripts/a.scp",
        // whether or not that file exists. A MalformedURLException is printed and null is
        // returned.
        Bundle bundle = Platform.getBundle(extension.getNamespaceIdentifier());
        // check the plugin bundle first
        URL entry = bundle.getEntry(href);
        // search within binaries
        if( entry == null) {
            try {
                entry = Utils.getBinariesHome()
                        .append(File.separator)
                        .append(href)
                        .toFile()
                        .toURI()
                        .toURL();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
        return entry;
    }

    public String getName()
    {
        return name;
    }

    public String getProcessor()
    {
        return proc;
    }

    public String getVendor()
    {
        return vendor;
    }

    /**
     * Returns false when no handler was created; otherwise it returns whatever the handler decides
     * for the missing settings.
     */
    public boolean invokeRequiredHandler(ILaunchConfiguration configuration, ArrayList<Properties> missingList)
    {
        if (requiredHandler != null)
        {
            return requiredHandler.handleMissingRequired(configuration, missingList);
        }
        return false;
    }

    public String getProductInclude()
    {
        return productInclude;
    }

    public String getProductExclude()
    {
        return productExclude;
    }

    public String getMulticoreConfig()
    {
        return multicoreConfig;
    }

    public DebugConnection getDebugConnection()
    {
        return debugConnection;
    }

    /**
     * A null argument fails the assertion. A string the inherited pattern fully matches is parsed
     * from its first group; any other string falls back to this plugin's bundle version. Both
     * bounds are inclusive: with min 1.0 and max 2.0, a parsed 2.0 matches and 2.1 does not.
     */
    public boolean matchesVersion(String version)
    {
        Assert.isNotNull(version);

        Version v = null;
        Matcher m = VERSION_PATTERN.matcher(version);
        if (m.matches())
        {
            v = new Version(m.group(1));
        }
        else
        {
            v = Activator.getDefault().getBundle().getVersion();
        }

        boolean greaterEqualMin = (versionMin == null) ? true : v.compareTo(versionMin) >= 0;
        boolean lessEqualMax = (versionMax == null) ? true : v.compareTo(versionMax) <= 0;
        return greaterEqualMin && lessEqualMax;
    }

	public Class getDbClass() {
		return ChipVendorDatabase.class;
	}

	public void adaptConfig(TargetConfig targetConfig, ILaunchConfigurationWorkingCopy wc, boolean useOnlyOverrides) {
	}
    
    /**
     * The project's target configuration, found by project name, overrides the inherited script
     * only when it has a non-empty connect script.
     */
    @Override
    public String getConnectScript(IProject project, ChipVendor chip)
    {
        String connectScript = super.getConnectScript(project, chip);
        
        // prefer the connect script of the project's target configuration
        TargetConfig tc = TargetConfigDatabase.getDefault().findTargetConfig(project.getName());
        if (tc != null && tc.getConnectScript() != null && !tc.getConnectScript().isEmpty()) {
        	connectScript = tc.getConnectScript();
        }
        
        return connectScript;
    }
    
    public String adaptCommand(TargetConfig tc, String command)
    {
        return command;
    }
}
