/*
 * Generates the managed linker script files for one build configuration of a project from a linker
 * script handler and the target's memory configuration. The constructor reads the stack offset and
 * script name from the linker tool's options. buildScripts runs only when script management is on
 * and a target configuration exists; it picks a handler and calls create. create gathers one
 * LinkerBuildMacros set through buildLinkerMacros, addMemoryProperties and addMulticoreInfo,
 * renders the memory and library include files, and then has createLinkerScript write the main
 * script from FreeMarker templates or from an inserter template expanded at its INSERT markers.
 * The cpp flag fixed at construction decides whether every option ID read here takes its C or C++
 * form.
 */
package com.fenvavio.advproject.linker;

import com.fenvavio.advproject.Activator;
import com.fenvavio.advproject.common.CommonProjectUtils;
import com.fenvavio.advproject.common.Messages;
import com.fenvavio.advproject.custom.OptionHandlerUtils;
import com.fenvavio.advproject.custom.memory.HeapStackInfo;
import com.fenvavio.advproject.custom.memory.SectionsInfoFactory;
import com.fenvavio.advproject.custom.memory.SectionsInfoType;
import com.fenvavio.advproject.custom.optionhandlers.OptionHandler;
import com.fenvavio.advproject.linkertemplate.FMConfigMemory;
import com.fenvavio.advproject.linkertemplate.FMCreateLinkLibraries;
import com.fenvavio.advproject.linkertemplate.FMCreateLinkMemory;
import com.fenvavio.advproject.linkertemplate.FMCreateLinkScript;
import com.fenvavio.config.database.ConfigInfo;
import com.fenvavio.config.database.ConfigMemory;
import com.fenvavio.config.database.TargetConfig;
import com.fenvavio.config.database.TargetConfigDatabase;
import com.fenvavio.config.database.partssupport.AbstractChipConfigurationDatabase;
import com.fenvavio.config.database.partssupport.AbstractLinkerScriptHandler;
import com.fenvavio.config.database.partssupport.ILinkerInserter;
import com.fenvavio.config.database.partssupport.LinkerBuildMacros;
import com.fenvavio.config.database.partssupport.LinkerScriptUtils;
import com.fenvavio.config.database.partssupport.PartSupportConfiguration;
import com.fenvavio.config.info.IMulticoreInfo;
import com.fenvavio.config.info.MulticoreSlavesInfo;
import com.fenvavio.utils.config.ProductConfiguration;
import com.fenvavio.utils.general.ProjectUtils;
import com.fenvavio.utils.general.Reporter;
import com.fenvavio.utils.general.Utils;
import com.fenvavio.utils.settings.MBSSettingsUtils;
import com.nxp.mcuxpresso.core.models.cortex.CortexDatabase;
import com.nxp.mcuxpresso.core.models.cortex.ICortex;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.window.Window;

/**
 * Creates the managed linker scripts for a project based on an
 * AbstractLinkerScriptHandler
 */
public class CreateLinkerScript2 {
    /**
     * Option IDs for placement of the secure gateway stubs, C and C++ forms; buildLinkerMacros
     * reads them only when the tool is set up as secure.
     */
    private static final String COM_CRT_ADVPROJECT_LINK_SGSTUBS_PLACEMENT     = "com.fenvavio.advproject.link.sgstubs.placement"; //$NON-NLS-1$
    private static final String COM_CRT_ADVPROJECT_LINK_CPP_SGSTUBS_PLACEMENT = "com.fenvavio.advproject.link.cpp.sgstubs.placement"; //$NON-NLS-1$

    // Metadata IDs
    private static final String USB_ROM_ADDR = "usb_rom_addr"; //$NON-NLS-1$
    /**
     * Handler metadata key whose numeric value is multiplied by USB_BUFFER_SIZE to give the
     * USB_BDT_SIZE macro.
     */
    private static final String USB_KHCI_CONTROLLER_NUMBER = "USB_KHCI_COUNT"; //$NON-NLS-1$

    /**
     * Detail text for the error status shown in the UI when only old-style templates are found but
     * FreeMarker scripts are to be generated.
     */
    private static final String FOUND_OLD_TEMPLATE_MSG = "Found old-style linker script templates, but using Freemarker linker script templates. The generated linker script will NOT contain the modifications in the old-style template."; //$NON-NLS-1$
    /**
     * Format arguments are the conversion message, then the name of the skip-errors variable, then
     * the name of the no-FreeMarker variable.
     */
    private static final String ABORTED_SCRIPT_MSG = "%s\nAborted linker script generation.\nSet following environment variables to override:\n- %s to ignore this error, or\n- %s to use old-style scripts";   //$NON-NLS-1$
    /**
     * Format arguments are the project name, then the product name from ProductConfiguration.
     */
    private static final String CONVERT_OLD_TEMPLATES_MSG = "%s contains old-style linker script template, but %s is configured to use Freemarker linker script templates.\n\n"; //$NON-NLS-1$

    /**
     * Environment variable read only in headless runs; its presence alone, whatever its value,
     * turns FreeMarker generation off.
     */
    private static final String NO_FREEMARKER = "LPCX_NoFreemarker"; //$NON-NLS-1$
    /**
     * Environment variable whose presence lets a headless build go on when only old-style
     * templates exist; without it the build stops with a BuildException.
     */
    private static final String SKIP_FREEMARKER_ERRORS = "LPCX_SkipFreemarkerErrors"; //$NON-NLS-1$

    /**
     * Matched with String.matches, so the whole file name must fit, ignoring case:
     * "Link_Template.ld" and "data_section_x.ld" match, but "my_link_template.ld" does not.
     */
    private static final String OLD_STYLE_TEMPLATES = "(?i)(link_template|data_section.*)\\.ld"; //$NON-NLS-1$
    /**
     * Any file name ending in ".ldt" counts as a FreeMarker template.
     */
    private static final String FREEMARKER_TEMPLATES = ".*\\.ldt"; //$NON-NLS-1$


    public static final Pattern insertPattern = Pattern
            .compile("(?i)\\s*/\\*\\s*INSERT\\s+(\\w+)\\s*\\*/"); //$NON-NLS-1$

    /**
     * Subdirectory of the plugin data area that holds the library include list files looked up by
     * findIncludeListBase.
     */
    private static final String LIB_INCLUDE_DIR = "libinc"; //$NON-NLS-1$
    /**
     * Pairs of text fragments; includeBaseName replaces every occurrence of each first entry with
     * its second, in array order.
     */
    private static final String LIBNAME_MAPPING[][] = { { "codered", //$NON-NLS-1$
                    "redlib" }, { "hdrlib.none", //$NON-NLS-1$ //$NON-NLS-2$
                    "no.libs" } };

    /**
     * Option IDs for the chosen C library, C++ and C forms; the option's enum value and name feed
     * the inclist and libtype macros.
     */
    private static final String COM_CRT_ADVPROJECT_LINK_CPP_HDRLIB = "com.fenvavio.advproject.link.cpp.hdrlib"; //$NON-NLS-1$
    private static final String COM_CRT_ADVPROJECT_LINK_GCC_HDRLIB = "com.fenvavio.advproject.link.gcc.hdrlib"; //$NON-NLS-1$
    /**
     * Separator used both for the nature suffixes below and by generateFileName to join a base
     * name and a suffix.
     */
    private static final String NATURE_SEP_BASE = "_"; //$NON-NLS-1$
    private static final String NATURE_C = NATURE_SEP_BASE + "c"; //$NON-NLS-1$
    private static final String NATURE_CPP = NATURE_SEP_BASE + "cpp"; //$NON-NLS-1$
    private static final String SCRIPT_EXTENSION = "ld"; //$NON-NLS-1$

    /**
     * buildLinkerMacros puts one of these two into the heap_symbol macro, chosen by isRedlib on
     * the library's enum name.
     */
    private static final String HEAP_SYMBOL_NEWLIB = "_pvHeapStart"; //$NON-NLS-1$
    private static final String HEAP_SYMBOL_REDLIB = "_pvHeapStart"; //$NON-NLS-1$
    private static final String LIBTYPE_REDLIB = "Redlib"; //$NON-NLS-1$

    /**
     * In generateOldStyleScript each INSERT marker's name is compared, ignoring case, with getName
     * of every entry here, and every entry that matches writes its output, in array order.
     */
    private static final ILinkerInserter inserters[] = {
    	new LinkerTextSectionInserter(),
        new LinkerDataSectionInserter(),
        new LinkerMainDataSectionInserter(),
        new LinkerBssSectionInserter(),
        new LinkerSectionTableInserter(),
        new LinkerHeaderInserter(),
        new LinkerIncludeInserter(),
        new LinkerCRPInserter(),
        new LinkerRODataInserter(),
        new LinkerCPPInserter(),
        new LinkerEXDataInserter(),
        new LinkerIncListInserter(),
        new LinkerNoinitSectionInserter(),
        new LinkerMTBInserter(),
        new LinkerTextAlignmentInserter()
    };

    /**
     * Handles every template line that is not an INSERT marker.
     */
    private static final ILinkerInserter defInserter = new LinkerParamInserter();

    /**
     * Property names copied from each memory's additional properties into build macros by
     * addMemoryProperties.
     */
    private static final String[] ADDITIONAL_PROPERTIES = {"startup"}; //$NON-NLS-1$

    // Size of the USB buffer table per KHCI USB controller
    private static final int USB_BUFFER_SIZE = 0x200;

    /**
     * Gives just the file name, with no directory and no quotes.
     */
    public static String buildScriptName(IProject project, String configName) {
        return buildScriptName(null, project, configName, false);
    }

    /**
     * Builds "<path><mapped name>.ld", with the name mapped from project and configuration; for
     * example a path of "Debug/" gives "Debug/<mapped name>.ld", wrapped in double quotes when
     * addQuotes is set; a null path counts as empty.
     */
    static public String buildScriptName(String path, IProject project, String configName, boolean addQuotes) {
        String formatString = addQuotes ? "\"%s%s.%s\"" : "%s%s.%s"; //$NON-NLS-1$//$NON-NLS-2$
        if (path == null) {
            path = ""; //$NON-NLS-1$
        }
        return String.format(formatString, path, MBSSettingsUtils.mapName(project.getName(), configName, true), SCRIPT_EXTENSION);
    }

    /**
     * Check to see if the name matches any of the names in the exclude list
     * @param name
     * @return true if the name does not match any of the exclude names
     */
    public static boolean checkIncludeName(String name) {
        // Each exclude is a regular expression that must match the whole name; an empty exclude
        // list lets every name through.
        List<String> excludes = AbstractLinkerScriptHandler.getExcludes();
        for (String exclude : excludes) {
            if (name.matches(exclude)) {
                return false;
            }
        }
        return true;
    }
    /**
     * Project-relative folder that receives every generated script; create makes it if it is
     * missing.
     */
    private final IPath   path;
    private final IProject fProject;
    /**
     * Not final because checkTargetConfig may replace a null value with a new TargetConfig after
     * asking the user.
     */
    private TargetConfig targetConfig;
    private final ITool targetTool;
    private final IConfiguration config;

    /**
     * Nature filter of the linker tool, passed to the handler lookup in buildScripts.
     */
    private final int nature;
    /**
     * Default kept when the stack offset option is missing, null or unreadable; buildLinkerMacros
     * parses it with Integer.decode, so hex such as "0x10" is accepted.
     */
    private String stackOffset = "16"; //$NON-NLS-1$
    /**
     * Set by getBuildInfo; stays null when script management is off, in which case buildScripts
     * does nothing.
     */
    private String scriptName;
    private boolean isCppProject = false;

    /**
     * Constructs object for create a project specific linker script base on the
     * AbstractLinkerScriptHandler
     *
     * @param config
     *            configuration object
     * @param proj
     *            The project for which the linker scipt is generated
     * @param path
     *            the output path on the config
     * @param targetConfig
     *            the target configuration of the project
     * @param targetTool
     *            targetTool options
     */
    public CreateLinkerScript2(IConfiguration config, IProject proj, IPath path, TargetConfig targetConfig, ITool targetTool) {
        this.config = config;
        fProject = proj;
        this.targetConfig = targetConfig;
        this.targetTool = targetTool;
        this.path = path;
        nature = targetTool.getNatureFilter();
        // isCppProject and targetTool must be set before getBuildInfo, which uses both to choose
        // option IDs.
        isCppProject = ProjectUtils.isCppProject(proj);

        getBuildInfo();
    }

    /**
     * Wraps the reason in a plain Exception so that the build callers see a failure with that
     * message.
     */
    private void abort(String reason) throws Exception{
        throw new Exception(reason);
    }

    /**
     * Adds memory properties to macros
     *
     * @param macros
     * @param configInfo
     */
    public void addMemoryProperties(LinkerBuildMacros macros, ConfigInfo configInfo) {
        // A null configInfo adds no macros. For each memory the user's chosen data RAM option is
        // read: "Default", null or empty leaves the memory's user-RAM flags unchanged; a value
        // equal to its alias or name marks it as the user's default RAM; any other value records
        // that a user choice exists but marks this memory as not that choice. A BuildException is
        // logged and the memory is still added.
        if (configInfo != null) {
            ConfigMemory[] configMemory = configInfo.getConfigMemory();
            List<Object> memories = new ArrayList<Object>();
            for (ConfigMemory element : configMemory) {
                FMConfigMemory memoryObject = new FMConfigMemory(element);
                try {
                    String userData = targetTool.getOptionBySuperClassId(isCppProject ? "com.fenvavio.advproject.link.memory.data.cpp" : "com.fenvavio.advproject.link.memory.data").getStringValue(); //$NON-NLS-1$ //$NON-NLS-2$
                    if (userData != null && !userData.isEmpty()) {
                        if (!"Default".equals(userData) && ((userData.equals(element.getAlias())) || userData.equals(element.getName()))) { //$NON-NLS-1$
                            memoryObject.setIsUserDefaultRAM(true);
                            memoryObject.setUserDefaultRAM(true);
                        } else if (!"Default".equals(userData) && (!userData.equals(element.getAlias())) && (!userData.equals(element.getName()))) { //$NON-NLS-1$
                            memoryObject.setIsUserDefaultRAM(true);
                            memoryObject.setUserDefaultRAM(false);
                        }
                    }
                } catch (BuildException e) {
                    Reporter.log(e);
                }

                memories.add(memoryObject);
                // Each memory's alias becomes a FreeMarker macro whose value is its name, so
                // templates and the stack section lookup can refer to regions by alias.
                macros.addFreemakerMacro(element.getAlias(), element.getName());
            }
            macros.addFreemakerMacro("configMemory", memories); //$NON-NLS-1$
            // Workspace root location in portable form, with forward slashes on every platform.
            macros.addFreemakerMacro("workspace_loc", //$NON-NLS-1$
                    getProject().getWorkspace().getRoot().getLocation().toPortableString());

            // Runs after the memory list is complete; each memory that carries one of the listed
            // properties adds it as a build macro.
            for (ConfigMemory element : configMemory) {
                Properties add = element.getAdditionalProperties();
                if (add != null) {
                    for (String propName : ADDITIONAL_PROPERTIES) {
                        String value = add.getProperty(propName);
                        if (value != null) {
                            macros.addBuildMacro(propName, value);
                        }
                    }
                }
            }
        }
    }

    /**
     * With info present, isSlave is true only when a slave name is set and is not "Master"; only
     * enabled slaves go into the list, and numCores comes from the chip. A BuildException from any
     * of these calls ends the block quietly and keeps the macros added so far. With null info, one
     * core and not a slave are set instead.
     */
    public void addMulticoreInfo(LinkerBuildMacros macros, IMulticoreInfo mci) {
        try {
            if (mci != null) {
                boolean isSlave = false;
                String slaveName = mci.getSlaveInfo();
                if (slaveName != null && !slaveName.isEmpty()) {
                    macros.addFreemakerMacro("slaveName", slaveName); //$NON-NLS-1$
                    isSlave = !slaveName.equals("Master"); //$NON-NLS-1$
                }
                macros.addFreemakerMacro("isSlave", isSlave); //$NON-NLS-1$

                MulticoreSlavesInfo[] slaves = mci.getSlavesInfo();
                List<Object> slaveList = new ArrayList<Object>();
                for (MulticoreSlavesInfo slave : slaves) {
                    if (slave.isEnabled()) {
                        slaveList.add(slave);
                    }
                }
                macros.addFreemakerMacro("slaves", slaveList); //$NON-NLS-1$
                macros.addFreemakerMacro("numCores", mci.getNumCores(targetConfig.getVendorPackage().getChip()));
            }
        } catch (BuildException e) {
        }
        if (mci == null) {
            macros.addFreemakerMacro("numCores", 1); //$NON-NLS-1$
            macros.addFreemakerMacro("isSlave", false); //$NON-NLS-1$
        }

    }

    /**
     * Collects every macro the templates use: project and build data, chip names, stack offset,
     * alignments, USB, extra sections, heap and stack, TrustZone, code protection, libraries,
     * memories, stack section, RTOS and secure stub placement. Most optional values are added only
     * when present, so templates see them as undefined otherwise, and failures in the TrustZone,
     * library and RTOS steps are logged without stopping generation.
     */
    private LinkerBuildMacros buildLinkerMacros(AbstractLinkerScriptHandler lse, ConfigInfo info,
            FMCreateLinkMemory linkMemory, boolean isCppProject) throws Exception {

        LinkerBuildMacros macros = new LinkerBuildMacros(info);

        // The whole process environment and the JVM system properties are exposed to templates as
        // maps.
        macros.addFreemakerMacro("environment", System.getenv()); //$NON-NLS-1$
        macros.addFreemakerMacro("systemProperties", System.getProperties()); //$NON-NLS-1$
        macros.addBuildMacro("project", getProject().getName()); //$NON-NLS-1$
        macros.addBuildMacro("date", Calendar.getInstance().getTime().toString()); //$NON-NLS-1$
        macros.addBuildMacro("year", Integer.toString(Calendar.getInstance().get(Calendar.YEAR))); //$NON-NLS-1$
        macros.addBuildMacro("version", Utils.getVersionString()); //$NON-NLS-1$
        macros.addFreemakerMacro("buildConfig", config.getName()); //$NON-NLS-1$

        // Added only when the preference is true, so templates must test whether listvars is
        // defined.
        boolean listvars = Activator.getDefault().getPreferenceStore().getBoolean("listVars");
        if(listvars){
            macros.addFreemakerMacro("listvars", listvars); //$NON-NLS-1$
        }
        // A null ConfigInfo stops generation here, before any chip name or memory is read from it.
        if (info == null) {
            throw new Exception("Internal: null ConfigInfo");
        }

        if (info != null) {
            macros.addBuildMacro("chipName", info.getChipName()); //$NON-NLS-1$
            macros.addBuildMacro("procName", info.getProcessorName()); //$NON-NLS-1$
            macros.addBuildMacro("procFamily", info.getProcessorFamily()); //$NON-NLS-1$
            macros.addBuildMacro("chipFamily", info.getChipFamily()); //$NON-NLS-1$
        }

        // Worked example of the rounding: "13" gives (13+7)&~7 = 16, "16" stays 16, "0x11" (17)
        // gives 24. A value Integer.decode cannot parse leaves the offset at 0, so STACK_OFFSET
        // becomes "0".
        int offset = 0;

        try {
            offset = Integer.decode(stackOffset);
            // round up to a multiple of 8
            offset = (offset + 0x7) & ~0x7;

        } catch (NumberFormatException e) {
        }
        macros.addBuildMacro("STACK_OFFSET", Integer.toString(offset)); //$NON-NLS-1$

        macros.addBuildMacro("start_symbol", lse.getStartSymbol()); //$NON-NLS-1$
        macros.addFreemakerMacro("licenseExpired", AbstractLinkerInserter.isLicenceLimited()); //$NON-NLS-1$
        macros.addBuildMacro("text_align", lse.getTextAlign(), "4"); //$NON-NLS-1$ //$NON-NLS-2$
        macros.addBuildMacro("data_align", lse.getDataAlign(), "4"); //$NON-NLS-1$ //$NON-NLS-2$
        macros.addBuildMacro("bss_align", lse.getBssAlign(), "4"); //$NON-NLS-1$ //$NON-NLS-2$
        // mtb_supported is added only when the handler's value parses as true; "TRUE" in any case
        // counts, and anything else leaves the macro out.
        boolean mtbSupportedFlag = false;
        String mtbSupported = lse.getMtbSupported();
        if(mtbSupported != null) {
            mtbSupportedFlag = Boolean.parseBoolean(mtbSupported);
        }
        if(mtbSupportedFlag) {
            macros.addBuildMacro("mtb_supported", mtbSupportedFlag); //$NON-NLS-1$
        }
        macros.addBuildMacro("isCppProject", isCppProject); //$NON-NLS-1$
        String iohMemory = lse.getIohMemory(targetConfig.getVendorPackage().getChip());
        if (iohMemory != null) {
            macros.addBuildMacro("iohMemory", iohMemory); //$NON-NLS-1$
        }
        // Example: metadata "2" gives 0x200 * 2 = 1024 bytes. A non-numeric value is logged and
        // USB_BDT_SIZE is still set, to -1.
        String khciControllerNum = lse.getMetadata(USB_KHCI_CONTROLLER_NUMBER);
        String usbRomAddr = lse.getMetadata(USB_ROM_ADDR);
        if (khciControllerNum != null) {
            int usbBdtSize = -1;
            try {
                // one 512 byte table per USB controller
                usbBdtSize = USB_BUFFER_SIZE * Integer.parseInt(khciControllerNum);
            } catch(NumberFormatException nfe) {
                nfe.printStackTrace();
                Reporter.log(nfe);
            }

            macros.addBuildMacro("USB_BDT_SIZE", usbBdtSize);
        }
        // The ROM address is passed through as the handler's string, unparsed.
        if (usbRomAddr != null) {
            macros.addBuildMacro("USB_ROM_ADDR", usbRomAddr);
        }
        // Each entry of the extra sections option is parsed into a section description whose
        // region name is then swapped for the matching region from the memory configuration.
        String[] sections = targetTool.getOptionBySuperClassId(isCppProject ? "com.fenvavio.advproject.link.memory.sections.cpp" : "com.fenvavio.advproject.link.memory.sections").getStringListValue(); //$NON-NLS-1$
        if (sections != null) {
            SectionsInfoFactory factory = new SectionsInfoFactory();
            List<SectionsInfoType> list = factory.parse(Arrays.asList(sections));

            for (SectionsInfoType item : list) {
                item.setRegion(FMCreateLinkMemory.getRegion(info.getConfigMemory(), item.getRegion()));
            }
            List<Object> sectionsList = new ArrayList<Object>();
            sectionsList.addAll(list);
            macros.addFreemakerMacro("extraSections", sectionsList); //$NON-NLS-1$
        }

        // Both values come from the tool's heap and stack options; if the style value is null, no
        // heap or stack macros are set at all.
        String heapStackPrefValue = targetTool.getOptionBySuperClassId(isCppProject ? "com.fenvavio.advproject.link.memory.heapAndStack.cpp" : "com.fenvavio.advproject.link.memory.heapAndStack").getStringValue(); //$NON-NLS-1$ //$NON-NLS-2$
        String heapStackStyleValue = targetTool.getOptionBySuperClassId(isCppProject ? "com.fenvavio.advproject.link.memory.heapAndStack.style.cpp" : "com.fenvavio.advproject.link.memory.heapAndStack.style").getStringValue(); //$NON-NLS-1$ //$NON-NLS-2$

        if (heapStackStyleValue != null) {
            // Looked up by project name rather than taken from the targetConfig field; parsing is
            // done before the style is known, but the entries are used only for the "sdk" style.
            TargetConfig tc = TargetConfig.findTargetConfig(getProject().getName());

            List<HeapStackInfo> infos = HeapStackInfo.parse(heapStackPrefValue, tc);
            // An empty or "Default" style is resolved by the vendor package: a package that is
            // present but not installed selects the style that maps to "sdk" below; any other
            // case, including no package, selects the one that maps to "lpc".
            if (heapStackStyleValue.isEmpty() || heapStackStyleValue.equals("Default")) { //$NON-NLS-1$

                if (tc.getVendorPackage() != null && !tc.getVendorPackage().isInstalled()) {
                    heapStackStyleValue = "com.fenvavio.advproject.heapAndStack.mcuXpressoStyle"; //$NON-NLS-1$
                } else {
                    heapStackStyleValue = "com.fenvavio.advproject.heapAndStack.lpcXpressoStyle"; //$NON-NLS-1$
                }
            }

            // The C and C++ forms of the first style ID both give "lpc"; every other ID, including
            // unknown ones, gives "sdk".
            if ("com.fenvavio.advproject.heapAndStack.lpcXpressoStyle".equals(heapStackStyleValue) //$NON-NLS-1$
                    || "com.fenvavio.advproject.heapAndStack.lpcXpressoStyle.cpp".equals(heapStackStyleValue)) { //$NON-NLS-1$
                macros.addBuildMacro("HEAP_STACK_STYLE", "lpc"); //$NON-NLS-1$ //$NON-NLS-2$
            } else {
                macros.addBuildMacro("HEAP_STACK_STYLE", "sdk"); //$NON-NLS-1$ //$NON-NLS-2$
                if (heapStackPrefValue != null) {
                    String size;
                    String region;
                    // The SDK style needs exactly two entries, heap first and then stack, both
                    // with a known region. Anything else falls back to empty regions and zero
                    // sizes, and an error is logged.
                    if (infos.size() == 2 && infos.get(0).getRegion() != null && infos.get(1).getRegion() != null) {
                        // Size and location come from the entry's own values, and the size written
                        // is what getDefaulSize returns for the region name and that size.
                        size = infos.get(0).getValue("Size"); //$NON-NLS-1$
                        region = infos.get(0).getRegion().getName();
                        macros.addBuildMacro("HEAP_REGION", region); //$NON-NLS-1$
                        macros.addBuildMacro("HEAP_LOCATION", infos.get(0).getValue("Location")); //$NON-NLS-1$ //$NON-NLS-2$
                        macros.addBuildMacro("HEAP_SIZE", infos.get(0).getDefaulSize(region, size)); //$NON-NLS-1$

                        size = infos.get(1).getValue("Size"); //$NON-NLS-1$
                        region = infos.get(1).getRegion().getName();
                        macros.addBuildMacro("STACK_REGION", region); //$NON-NLS-1$
                        macros.addBuildMacro("STACK_LOCATION", infos.get(1).getValue("Location")); //$NON-NLS-1$ //$NON-NLS-2$
                        macros.addBuildMacro("STACK_SIZE", infos.get(1).getDefaulSize(region, size)); //$NON-NLS-1$
                    } else {
                        Reporter.log(new Status(IStatus.ERROR, Activator.getDefault().getPluginID(), "No heap and stack regions defined! The project won't build properly!")); //$NON-NLS-1$
                        macros.addBuildMacro("HEAP_REGION", ""); //$NON-NLS-1$ //$NON-NLS-2$
                        macros.addBuildMacro("HEAP_LOCATION", "0x00000000"); //$NON-NLS-1$ //$NON-NLS-2$
                        macros.addBuildMacro("HEAP_SIZE", 0); //$NON-NLS-1$

                        macros.addBuildMacro("STACK_REGION", ""); //$NON-NLS-1$ //$NON-NLS-2$
                        macros.addBuildMacro("STACK_LOCATION", "0x00000000"); //$NON-NLS-1$ //$NON-NLS-2$
                        macros.addBuildMacro("STACK_SIZE", 0); //$NON-NLS-1$
                    }
                }
            }
        }

        // Trust zone project type
        try {
            // Only cores that the Cortex database knows and that have TrustZone get tzProjType,
            // the lowercased enum name of the chosen secure state. Any exception here, such as a
            // missing target configuration, is logged and leaves the macro unset.
            TargetConfig tc = TargetConfig.findTargetConfig(getProject().getName());
            String core = tc.getCore();
            ICortex cortex = CortexDatabase.getInstance().getCortex(core);
            if ((cortex != null) && cortex.hasTrustZone()) {
                String trustZoneOptionId = isCppProject ? "com.fenvavio.advproject.link.cpp.securestate" : "com.fenvavio.advproject.link.securestate"; //$NON-NLS-1$ //$NON-NLS-2$
                IOption trustZoneOption = targetTool.getOptionBySuperClassId(trustZoneOptionId);
                if (trustZoneOption != null) {
                    macros.addBuildMacro("tzProjType", trustZoneOption.getEnumName(trustZoneOption.getStringValue()).toLowerCase());
                }
            }
        } catch (Exception e) {
            Reporter.log(e);
        }

        // Without an enhanced protection setting the classic path is used: CRP_ADDRESS when the
        // handler gives an address and the CRP option is on; otherwise, with a null address or CRP
        // off, FLASHCONFIG_ADDRESS when the flash config option is on; with both off neither macro
        // is set.
        String eCRP = lse.geteCRP();
        if (eCRP == null) {
	        String crpAddress = lse.getCrpAddress();
	        if ((crpAddress != null) && isCrpEnabled()) {
	        	macros.addBuildMacro("CRP_ADDRESS", crpAddress); //$NON-NLS-1$
	        }
	        else if (isFlashConfigEnabled()) {
	        	macros.addBuildMacro("FLASHCONFIG_ADDRESS", lse.getFlashSecurityAddress()); //$NON-NLS-1$
	        }
        } else {

            // The enum ID's last dot-separated part becomes eCRP_id, so "x.y.z" gives "z" and an
            // ID with no dot is used whole; the enum name loses all whitespace, so "Level 2" gives
            // "Level2". A null value gives eCRP "Unknown" and no eCRP_id.
            String eCRPid = isCppProject ? "com.fenvavio.advproject.link.cpp.ecrp" : "com.fenvavio.advproject.link.ecrp"; //$NON-NLS-1$ //$NON-NLS-2$
            IOption eCRPOpt = targetTool.getOptionBySuperClassId(eCRPid);
            if (eCRPOpt !=null) {
                String eCRPName = null;
                String eCRPEnumID = null;
                String enumId = (String) eCRPOpt.getValue();
                if (enumId != null) {
                    eCRPName = eCRPOpt.getEnumName(enumId);
                    eCRPEnumID = enumId.substring(enumId.lastIndexOf(".") + 1);
                }
                if (eCRPName == null) {
                    eCRPName = "Unknown"; //$NON-NLS-1$
                }
                eCRPName = eCRPName.replaceAll("\\s",""); //$NON-NLS-1$ //$NON-NLS-2$
                macros.addFreemakerMacro("eCRP", eCRPName); //$NON-NLS-1$
                if (eCRPEnumID != null) {
                    macros.addFreemakerMacro("eCRP_id", eCRPEnumID); //$NON-NLS-1$
                }
            }
        }

        String hdrlib = isCppProject ? COM_CRT_ADVPROJECT_LINK_CPP_HDRLIB : COM_CRT_ADVPROJECT_LINK_GCC_HDRLIB;

        IOption scriptOpt = targetTool.getOptionBySuperClassId(hdrlib);

        // A missing libinc file leaves only the inclistbase macros unset. Any failure here is
        // logged; macros added before the failing step stay, and the rest are left unset.
        try {

            // The include ID falls back through getIncludeId; incType is its mapped base name, and
            // incListBase is the absolute path of that file under the plugin's libinc folder, or
            // null if it is absent.
            String includeId = getIncludeId(scriptOpt);
            String incType = getIncludeListType(includeId);
            macros.addBuildMacro("inclisttype", incType); //$NON-NLS-1$

            String incListBase = findIncludeListBase(includeId);
            String incListBasename = incListBase == null ? null : new Path(incListBase).lastSegment();
            macros.addBuildMacro("inclistbase", incListBase); //$NON-NLS-1$
            macros.addBuildMacro("inclistbasename", incListBasename); //$NON-NLS-1$

            // The enum name of the library ID decides heap_symbol: a name starting with "Redlib"
            // selects the Redlib symbol.
            String libType = scriptOpt.getEnumName(includeId);

            macros.addBuildMacro("libtype", libType); //$NON-NLS-1$
            macros.addBuildMacro("heap_symbol", isRedlib(libType) ? HEAP_SYMBOL_REDLIB : HEAP_SYMBOL_NEWLIB); //$NON-NLS-1$
        } catch (Exception e) {
            Reporter.log(e);
        }

        // Memory macros come first, then linkMemory adds its own, with the link-to-RAM option
        // passed in.
        addMemoryProperties(macros, info);
        linkMemory.addLinkerBuildMacros(macros, info, isLinkToRam());

        // A name starting with "@" is used literally without the "@", so "@RAM2" gives "RAM2"; any
        // other name, such as the default "DATA", is looked up in macros, so this lookup sees only
        // macros added above, including the memory aliases.
        String stackSection = lse.getStackSectionName();
        if (stackSection == null) {
            stackSection = "DATA"; //$NON-NLS-1$
        }
        String stackName = stackSection;
        if (stackName.startsWith("@")) { //$NON-NLS-1$
            stackName = stackName.substring(1);
        } else {
            stackName = macros.getValue(stackSection);
        }
        macros.addBuildMacro("stack_section", stackName); //$NON-NLS-1$

        try {
            // freertos_project is set only when the vendor database is not installed; any failure
            // is logged and leaves it unset.
            AbstractChipConfigurationDatabase db = targetConfig.getVendorPackage().getDb();
            boolean isFreeRTOS = false;
            if(!db.isInstalled()) {
                isFreeRTOS = db.isFreeRTOS(getProject());
                macros.addBuildMacro("freertos_project", isFreeRTOS); //$NON-NLS-1$
            }
        }catch(Exception e) {
            Reporter.log(e);
        }

        // SG stubs placement
		IOption archOption = OptionHandler.findArchOption(targetTool);
		// Stub placement is handled only when the architecture option supports a secure state and
		// the tool is set to secure.
		boolean isSecure = OptionHandler.isSecureSupported(archOption) && OptionHandler.isSecure(targetTool);

		if (isSecure) {
	        String sgPlacementId = isCppProject ? COM_CRT_ADVPROJECT_LINK_CPP_SGSTUBS_PLACEMENT : COM_CRT_ADVPROJECT_LINK_SGSTUBS_PLACEMENT;
	        IOption sgPlacementOpt = targetTool.getOptionBySuperClassId(sgPlacementId);
	        if(sgPlacementOpt!=null) {
	            // Switches to the option instance held by this tool before reading its value.
	            sgPlacementOpt = targetTool.getOptionToSet(sgPlacementOpt, false);

	        	String sgPlacement= null;
                String enumId = (String) sgPlacementOpt.getValue();
                String enumName = null;
                if (enumId != null) {
                	enumName = sgPlacementOpt.getEnumName(enumId);
                	// The placement is the enum ID's last dot-separated part, such as "fixed" from
                	// "a.b.fixed".
                	sgPlacement = enumId.substring(enumId.lastIndexOf(".") + 1);
                }
				// A null enum ID also leaves the name null, so placement becomes "unknown" and is
				// never null at the contains check below.
				if (enumName == null)
					sgPlacement = "unknown";
				// A "fixed" placement is kept only if the project's memory configuration has a
				// region whose alias or name is SG_veneer_table, ignoring case; otherwise it
				// becomes "append".
				if (sgPlacement.contains("fixed")) {
					IProject project = OptionHandlerUtils.getProject(config);
					TargetConfig tc = TargetConfigDatabase.getDefault().findTargetConfig(project.getName());
					boolean resetToAppend = true;
					for (ConfigMemory mem : tc.getInfolistDB().getConfigInfo().getConfigMemory()) {
						if (mem.getAlias().equalsIgnoreCase("SG_veneer_table") || mem.getName().equalsIgnoreCase("SG_veneer_table")) {
							resetToAppend = false;
							break;
						}
					}
					if (resetToAppend)
						sgPlacement = "append";
				}

				// Create SG stubs placement macro
	                macros.addFreemakerMacro("SG_LOCATION", sgPlacement.toLowerCase()); //$NON-NLS-1$
	        }
		}
        return macros;
    }

    /**
     * Generate the linker script
     * @param project
     *            the project to build
     * @throws Exception
     *             if an error occured during linker script creation
     */
    public void buildScripts(IProject project) throws Exception {
        // Does nothing when script management is off. With no target configuration even after
        // checkTargetConfig, an error is reported and no script is written. An installed part is
        // resolved through findEntry, otherwise the target configuration's own script for this
        // nature is used; no handler aborts with an exception. The project argument is used only
        // for findEntry; the rest works on the project given to the constructor.
        AbstractLinkerScriptHandler lse = null;
        if (isManaged()) {
            IProgressMonitor progress = new NullProgressMonitor();
            if (checkTargetConfig()) {
                Activator.getDefault().reportError(String.format("Missing MCU setting for %s\nUse Project->Properties->MCU Settings to correct\nNo linker script created\n", getProject().getName()));
                return;
            }

            if (targetConfig.isInstalled()) {
                lse = AbstractLinkerScriptHandler.findEntry(targetConfig.getVendorPackage().getVendor(), targetConfig.getCore(),
                        targetConfig.getVendorPackage().getChip(), project, nature, targetConfig.isInstalled());
            } else {
                lse = (AbstractLinkerScriptHandler) targetConfig.getLinkerScript(nature);
            }

            if (lse == null) {
                abort(String.format("Internal: No linker script for vendor=%s chip=%s core=%s nature=%d, project=%s",
                        targetConfig.getVendorPackage().getVendor(), targetConfig.getVendorPackage().getChip(),
                        targetConfig.getCore(), nature, targetConfig.getProjectName()));
            }
            create(lse, scriptName, targetConfig.isInstalled(), progress);
        }
    }

    /**
     * Returns true when there is still no target configuration. Only the first uninstalled vendor
     * database is asked for an SDK name. With no SDK name and an accepted dialog, a new
     * TargetConfig is stored and the wizard shown; the stored object is not null, so the method
     * then returns false whatever the wizard's outcome.
     */
    private boolean checkTargetConfig() {
        if (targetConfig == null) {
            String projectName = "Project";
            if (getProject() != null) {
                projectName = projectName.concat(" ").concat(getProject().getName());
            }

            List<AbstractChipConfigurationDatabase> cvdbs = PartSupportConfiguration.getInstance().getChipVendorDatabases();
            String sdk = null;
            for (AbstractChipConfigurationDatabase db : cvdbs) {
                if (!db.isInstalled()) {
                    sdk = db.getEntry(getProject(), "sdkName"); //$NON-NLS-1$
                    break;
                }
            }

            int type;
            String msg;
            if (sdk == null) {
                type = IStatus.INFO;
                msg = String.format("%s has no MCU settings. Configure now?", projectName);
            } else {
                type = IStatus.WARNING;
                msg = String.format("%s has no MCU settings. Please install SDK %s to use this project.",
                        projectName, sdk);
            }
            boolean showDialog = Reporter.showMessageBox("Missing MCU Settings", msg, type);
            if (showDialog) {
                if (sdk == null) {
                    targetConfig = new TargetConfig(getProject().getName());
                    targetConfig.showConfigWizard(null);
                }
            }
        }
        if (targetConfig == null) {
            return true;
        }
        return false;
    }

    /**
     * When the two files differ, the differences are shown; a result of 1 marks the artifact old
     * and throws a BuildException of the form "name:line: error: ..." pointing at the first
     * difference, in the primary file if that line is on its left side and in the secondary file
     * otherwise.
     */
    private void compareScripts(File primaryFile, File secondaryFile, boolean headless)
            throws Exception {
        DocComparison docComparison = new DocComparison();
        DocComparison.DocComparisonDiff[] changedLines = docComparison.compare(primaryFile, secondaryFile, true);

        if (changedLines.length > 0) {
            int result = docComparison.displayDifferences(new Path(primaryFile.toString()).lastSegment(),
                    new Path(secondaryFile.toString()).lastSegment(), changedLines, headless);
            if (result == 1) {
                makeBuildArtifactOld();
                File badFile = changedLines[0].isLhs ? primaryFile : secondaryFile;
                String errWarn = "error";
                throw new BuildException(String.format(
                        "%1$s:%2$d: %3$s: Comparison of Freemarker and old-style linker scripts failed.",
                        badFile.getName(), changedLines[0].lineNo, errWarn));
            }
        }
    }

    /**
     * @param lse
     *            AbstractLinkerScriptHandler object
     * @param scriptName
     *            name of the linker script to create
     * @param isInstalled
     *            whether the part support is installed
     * @param progress
     *            the progress monitor to display monitor the progress of the
     *            operation.
     * @return boolean if overwrite completes successfully
     */
    private boolean create(AbstractLinkerScriptHandler lse, String scriptName, boolean isInstalled, IProgressMonitor progress) throws Exception {
        // One macro set serves the memory include, the library include and the main script, so
        // memory_include, library_include and the multicore macros are added before any of them is
        // rendered. Returns true on every path that does not throw.
        ConfigInfo info = targetConfig.getInfolistDB().getConfigInfo();
        ConfigMemory[] configMemory = info.getConfigMemory();
        // create files
        IFolder scriptDir = getProject().getFolder(path);
        if (!scriptDir.exists()) {
            // FORCE creates the folder even if the workspace is out of sync with the file system.
            scriptDir.create(IResource.FORCE, true, new NullProgressMonitor());
        }
        
        FMCreateLinkMemory linkMemory = new FMCreateLinkMemory(targetTool, isCppProject); 
        LinkerBuildMacros buildMacros = buildLinkerMacros(lse, info, linkMemory, isCppProject);

        // Create instance of FM template for the memory script file and
        // process macros on it
        String memScriptFilename = generateFileName(scriptName, linkMemory.getScriptType());
        IFile memscriptFile = scriptDir.getFile(memScriptFilename);
        File memincFile = memscriptFile.getRawLocation().toFile();
        // The main script's template includes the memory file by this name, so the macro must
        // exist before createLinkerScript runs.
        buildMacros.addBuildMacro("memory_include", memScriptFilename); //$NON-NLS-1$
        
     // Create instance of FM template for the link libraries file and process
        // macros on it
        FMCreateLinkLibraries linkLibraries = new FMCreateLinkLibraries();
        String libScriptFilename = generateFileName(scriptName, linkLibraries.getScriptType());
        IFile libscriptFile = scriptDir.getFile(libScriptFilename);
        File libincFile = libscriptFile.getRawLocation().toFile();
        buildMacros.addBuildMacro("library_include", libScriptFilename); //$NON-NLS-1$

        IMulticoreInfo mci = lse.getMulticoreInfo();
        if (mci != null) {
            // The multicore info reads the linker tool's options, so the tool is set before its
            // values are turned into macros.
            mci.setTool(targetTool);
        }
        addMulticoreInfo(buildMacros, mci);
        linkMemory.process(memincFile, getProject(), buildMacros, progress);
        linkLibraries.addLinkerBuildMacros(buildMacros);
        linkLibraries.process(libincFile, getProject(), buildMacros, progress);

        // Create the main linker script
        createLinkerScript(scriptName, scriptDir, buildMacros, configMemory, lse, mci, isInstalled, progress);
        // Refreshes the whole project so the workspace sees the files written straight to disk.
        getProject().refreshLocal(IResource.DEPTH_INFINITE, progress);
        return true;
    }

    /**
     * Create the main linker script file(s).
     *
     * If freemarker templates are used, create the primary script file and
     * optionally a secondary file with the old script.
     *
     * If old-style templates are used, create the script according to them.
     *
     * @param scriptName
     * @param scriptDir
     * @param macros
     * @param memory
     * @param lse
     * @param mci
     * @param isInstalled
     * @param progress
     * @throws Exception
     */
    private void createLinkerScript(String scriptName, IFolder scriptDir,
            LinkerBuildMacros macros, ConfigMemory[] memory,
            AbstractLinkerScriptHandler lse, IMulticoreInfo mci, boolean isInstalled,
            IProgressMonitor progress) throws Exception {
        // FreeMarker scripts are used when the preference asks for them or the part support is not
        // installed; in headless runs the LPCX_NoFreemarker variable turns them off in both cases.
        // Old-style templates with no .ldt templates in the project's linker script folder stop a
        // headless build unless LPCX_SkipFreemarkerErrors is set, and in the UI a Cancel in the
        // error dialog aborts. The templates of the chosen kind are later compared with the
        // artifact's timestamp.
        boolean headless = ProductConfiguration.isHeadless();
        IPreferenceStore preferenceStore = Activator.getDefault().getPreferenceStore();
        String linkScriptDirname = preferenceStore.getString("linkscriptdir");
        boolean generateFreemarkerScripts = preferenceStore.getBoolean("generateNewScripts") || !isInstalled;

        if (headless) {
            String noFreemarker = System.getenv(NO_FREEMARKER);
            if (noFreemarker != null) {
                generateFreemarkerScripts = false;
            }
        }

        File[] oldStyleTemplates = findMatchingTemplates(getProject().getFolder(linkScriptDirname), OLD_STYLE_TEMPLATES);
        File[] freemarkerTemplates;
        File[] listOfTemplates;

        if (generateFreemarkerScripts) {
            freemarkerTemplates = findMatchingTemplates(getProject().getFolder(linkScriptDirname), FREEMARKER_TEMPLATES);
            if (oldStyleTemplates.length > 0 && freemarkerTemplates.length == 0) {
                String message = String.format(CONVERT_OLD_TEMPLATES_MSG,
                        getProject().getName(), ProductConfiguration.getProductName());
                if (headless) {
                    // If freemarker error check is disabled, continue
                    String skipFreemarkerErrors = System.getenv(SKIP_FREEMARKER_ERRORS);
                    if (skipFreemarkerErrors == null) {
                        throw new BuildException(String.format(ABORTED_SCRIPT_MSG,
                                message, SKIP_FREEMARKER_ERRORS, NO_FREEMARKER));
                    }
                } else {
                    IStatus status = new Status(IStatus.ERROR,
                            Activator.getDefault().getPluginID(),
                            FOUND_OLD_TEMPLATE_MSG);
                    int stat = Reporter.errorDialog("Managed Linker Script", message, status, IStatus.INFO | IStatus.WARNING);
                    if (stat == Window.CANCEL)
                        throw new BuildException("User aborted linker script generation");
                }
            }
            // listOfTemplate is passed to getTemplateNewerThanArtifact
            listOfTemplates = freemarkerTemplates;
        } else {
            // listOfTemplate is passed to getTemplateNewerThanArtifact
            listOfTemplates = oldStyleTemplates;
        }

        boolean compareScripts = preferenceStore.getBoolean("compareFreemarkerScripts");

        IFile outputScriptFile = scriptDir.getFile(scriptName);
        File primaryScriptFile = outputScriptFile.getRawLocation().toFile();

        // Example: "app.ld" gives "app_old.ld" when FreeMarker is primary and "app_freemarker.ld"
        // otherwise.
        String secondaryScriptFilename = generateFileName(scriptName, generateFreemarkerScripts ? "old" : "freemarker");
        IFile secondaryScriptIFile = scriptDir.getFile(secondaryScriptFilename);
        File secondaryScriptFile = secondaryScriptIFile.getRawLocation().toFile();

        if (generateFreemarkerScripts) {
            // First create Freemarker primary script file.
            FMCreateLinkScript freemarkerScript = new FMCreateLinkScript();
            macros.addBuildMacro("script", primaryScriptFile.getName()); //$NON-NLS-1$
            freemarkerScript.addLinkerBuildMacros(macros, null /* no extra values */, false);
            Object model = freemarkerScript.process(primaryScriptFile, getProject(), macros, progress);

            // If flag is set, don't compare generated scripts
            boolean skipCompare = freemarkerScript.getGlobalVariable(model, "skipCompare", false);

            // A template newer than the artifact makes the artifact's timestamp zero, so the next
            // build relinks even if no other input changed.
            File newerTemplate =  getTemplateNewerThanArtifact(listOfTemplates);
            if (newerTemplate != null) {
                makeBuildArtifactOld();
            }

            // The old-style script is written and compared only when the template did not ask to
            // skip and the compare preference is on.
            if (!skipCompare && compareScripts) {
                // Then generate old-style script file for comparison to above
                // file
                macros.addBuildMacro("script", secondaryScriptFile.getName()); //$NON-NLS-1$
                // generateOldStyleScript closes the stream, also when it fails.
                generateOldStyleScript(new FileOutputStream(secondaryScriptFile),
                        macros, memory, lse, mci, progress);

                // Compare above two files
                compareScripts(primaryScriptFile, secondaryScriptFile, headless);
            }
        } else {
            // Generate old-style primary script file.
            macros.addBuildMacro("script", primaryScriptFile.getName()); //$NON-NLS-1$
            // Unlike the FreeMarker branch, the old-style primary script is never compared with
            // anything.
            generateOldStyleScript(new FileOutputStream(primaryScriptFile), macros, memory, lse, mci, progress);

            File newerTemplate =  getTemplateNewerThanArtifact(listOfTemplates);
            if (newerTemplate != null) {
                makeBuildArtifactOld();
            }
        }
    }

    /**
     * Resolves the mapped library name to a file under the plugin's libinc folder; a missing file
     * is reported as an error and null is returned.
     */
    private String findIncludeListBase(String includeId) {
        String include = getIncludeListType(includeId);

        if (include != null) {
            IPath libIncPath = new Path(LIB_INCLUDE_DIR);

            libIncPath = libIncPath.append(include);

            File scriptBase = Activator.getDefault().getPluginDataFile(libIncPath.toPortableString());

            if (scriptBase.exists()) {
                return scriptBase.getAbsolutePath();
            }

            Activator.getDefault().reportError(String.format(Messages.getString("CreateLinkerScript2.0"), include)); //$NON-NLS-1$
        }
        // Callers pass a non-null result on to Path, and any result to the inclistbase macro.
        return null;
    }

    /**
     * A folder that does not exist gives an empty array; names must match the regular expression
     * as a whole.
     */
    private File[] findMatchingTemplates(IFolder scriptDir, final String match) {
        List<File> oldScripts = new ArrayList<File>();

        if (scriptDir.exists()) {
            File scriptFolder = scriptDir.getLocation().toFile();

            if (scriptFolder.isDirectory()) {
                oldScripts.addAll(Arrays.asList(scriptFolder.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        if (name != null) {
                            return name.matches(match);
                        } else {
                        return false;
                        }
                    }
                })));
            }
        }
        return oldScripts.toArray(new File[oldScripts.size()]);
    }

    /**
     * Generate filename with baseName appended with <code>suffix</code> and same extension as <code>filename</code>
     * before the period.
     *
     * @param filename
     * @param suffix
     * @return
     */
    private String generateFileName(String filename, String suffix) {
        // Example: ("Debug/app.ld", "old") gives "Debug/app_old.ld"; the suffix goes before the
        // extension and the directory part is kept.
        IPath filePath = new Path(filename);
        String ext = filePath.getFileExtension();
        String baseName = filePath.removeFileExtension().lastSegment();

        filePath = filePath.removeLastSegments(1).append(baseName.concat(NATURE_SEP_BASE).concat(suffix)).addFileExtension(ext);
        return filePath.toString();
    }

    /**
     * A handler with no template URL closes the output stream and aborts. Every line of the
     * template is read as UTF-8: an INSERT marker runs every inserter of that name, with the
     * project set first, and writes nothing if no name matches; every other line goes through the
     * default inserter.
     */
    private void generateOldStyleScript(OutputStream outputStream,
            LinkerBuildMacros macros,
            ConfigMemory[] memory, AbstractLinkerScriptHandler lse,
            IMulticoreInfo mci, IProgressMonitor progress) throws Exception {

        // Get the URL for the inserter script
        URL inserterScriptTemplate = lse.getScriptAsUrl(getProject(),targetConfig.getVendorPackage().getChip(),  getNatureString());
        if (inserterScriptTemplate == null) {
            outputStream.close();
            abort(String.format("Script not found: %s", lse.getScriptName()));
        }
        String inserterScriptBasename = new Path(inserterScriptTemplate.getPath()).lastSegment();

        // The template's base file name is exposed as headercreate before any line is expanded.
        macros.addBuildMacro("headercreate", inserterScriptBasename); //$NON-NLS-1$
        InputStream inputStream = inserterScriptTemplate.openStream();
        LinkerScriptUtils utils = new LinkerScriptUtils(macros, memory, mci, isCppProject);
        // Both streams are closed with the reader and writer, also when a line fails.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                Matcher m = insertPattern.matcher(line);
                if (m.matches()) {
                    for (ILinkerInserter inserter : inserters) {
                        if (inserter.getName().equalsIgnoreCase(m.group(1))) {
                            inserter.setProject(getProject());
                            inserter.insert(writer, utils, line);
                        }
                    }
                } else {
                    defInserter.insert(writer, utils, line);
                }
            }
        }
    }

    /**
     * The artifact is looked up as "<configuration name>/<artifact name>.<extension>", with
     * "${ProjName}" replaced by the project name; for example configuration "Debug", project "app"
     * and extension "axf" give "Debug/app.axf". Returns null if no such member exists.
     */
    private IResource getArtifactResource() {
        String artifact = config.getArtifactName();
        if (artifact.equalsIgnoreCase("${ProjName}")) { //$NON-NLS-1$
            artifact = getProject().getName();
        }

        String extension = config.getArtifactExtension();

        String dir = config.getName();

        IPath path = new Path(dir).append(artifact).addFileExtension(extension);

        return getProject().findMember(path);
    }

    /**
     * Reads the stack offset and script name options only when script management is on; otherwise
     * scriptName stays null. An unreadable stack offset keeps the default "16".
     */
    private void getBuildInfo() {
        scriptName = null;
        if (isManaged()) {

            String linkScriptPrefix = "com.fenvavio.advproject.link"; //$NON-NLS-1$

            if (isCppProject) {
                linkScriptPrefix = "com.fenvavio.advproject.link.cpp"; //$NON-NLS-1$
            }
            IOption stackOpt = targetTool.getOptionBySuperClassId(linkScriptPrefix + ".stackOffset"); //$NON-NLS-1$
            if (stackOpt != null) {
                try {
                    String value = stackOpt.getStringValue();
                    if (value != null) {
                        stackOffset = value;
                    }
                } catch (Exception e) {
                }
            }

            IOption scriptOpt = targetTool.getOptionBySuperClassId(linkScriptPrefix + ".script"); //$NON-NLS-1$
            try {
                scriptName = scriptOpt.getStringValue();
            } catch (BuildException e) {
            }
            if (scriptName == null){
                scriptName = ""; //$NON-NLS-1$
            }
            // A null script name becomes empty; system variables are substituted, double quotes
            // removed and surrounding space trimmed.
            scriptName = Utils.replaceSystemVariables(scriptName).replaceAll("\"", "").trim();
            LinkerScriptName lsn = new LinkerScriptName(scriptName, getProject().getName());
            // If LinkerScriptName changes the name, it is written back to the tool option so the
            // linker and later runs use the same name.
            if (lsn.isModified()) {
                scriptName = lsn.getName();
                ManagedBuildManager.setOption(config, targetTool, scriptOpt, scriptName);
            }
        }
    }

    /**
     * Falls back in order from the option's value to the project's default library name and then
     * to the "library" preference, reporting an error when the preference is used.
     */
    private String getIncludeId(IOption scriptOpt) throws Exception {
        String includeId = scriptOpt.getStringValue();
        if (includeId == null) {
            includeId = CommonProjectUtils.getDefaultLibraryName(getProject(), isCppProject);
            if (includeId == null) {
                // last ditch attempt to get a valid library
                includeId = Activator.getDefault().getPreferenceStore()
                        .getString("library"); //$NON-NLS-1$
                Activator.getDefault().reportError(String.format(Messages.getString("CreateLinkerScript2.1"), includeId)); //$NON-NLS-1$
            }
        }
        return includeId;
    }

    private String getIncludeListType(String includeId) {
        if (includeId != null) {
            return includeListName(includeId);
        }
        return null;
    }

    private String getNatureString() {
        return isCppProject ? NATURE_CPP : NATURE_C;
    }

    public IProject getProject() {
        return fProject;
    }

    /**
     * Compare the timestamps of the build artifact (typically the executable)
     * to the timestamps of the given linker script templates.
     *
     * Only done if the user has set the preference to enable updating of the
     * artifact time. If any template is newer than the artifact, return the
     * first one found.
     *
     * @param templates
     * @return the first template newer than the artifact, or null
     */
    private File getTemplateNewerThanArtifact(File[] templates) {
        // Runs only when the updateArtifactModTime preference is set; with no existing artifact or
        // null templates, null is returned.
        IPreferenceStore store = Activator.getDefault().getPreferenceStore();
        if (store.getBoolean("updateArtifactModTime")) {
            IResource artifact = getArtifactResource();

            if (artifact != null && artifact.exists()) {
                long artifactTime = artifact.getLocation().toFile().lastModified();

                if (templates != null) {
                    for (File template : templates) {
                        if (template.lastModified() > artifactTime) {
                            return template;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Keeps the last two dot-separated parts, so "a.b.c.d" gives "c.d", while "x.y" or a name with
     * no dot stays unchanged. The name pairs are then replaced, and the result is mapped with the
     * nature suffix "_c" or "_cpp".
     */
    private String includeBaseName(String id) {
        int dot = id.lastIndexOf('.');
        if (dot >= 0) {
            dot = id.lastIndexOf('.', dot - 1);
            if (dot >= 0) {
                id = id.substring(dot + 1);
            }
        }
        for (String[] mapping : LIBNAME_MAPPING) {
            id = id.replace(mapping[0], mapping[1]);
        }
        return MBSSettingsUtils.mapName(id, getNatureString(), false);
    }

    private String includeListName(String id) {
        return includeBaseName(id);
    }

    /**
     * True only when the C or C++ CRP option exists and reads as true.
     */
    private boolean isCrpEnabled() {
        String id = "com.fenvavio.advproject.link.crpenable"; //$NON-NLS-1$
        if (isCppProject) {
            id = "com.fenvavio.advproject.link.cpp.crpenable"; //$NON-NLS-1$
        }
        return getOption(id);
    }

    private boolean isFlashConfigEnabled() {
        String id = "com.fenvavio.advproject.link.flashconfigenable"; //$NON-NLS-1$
        if (isCppProject) {
            id = "com.fenvavio.advproject.link.cpp.flashconfigenable"; //$NON-NLS-1$
        }
        return getOption(id);
    }

    /**
     * A missing option or a BuildException both read as false.
     */
    private boolean getOption(String id) {
        IOption manageOpt = targetTool.getOptionBySuperClassId(id);
        if (manageOpt != null) {
            try {
                return manageOpt.getBooleanValue();
            } catch (BuildException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Chooses the C or C++ link-to-RAM option; a missing or unreadable option means false.
     */
    private boolean isLinkToRam() {
        boolean linkToRam = false;
        String id = "com.fenvavio.advproject.link.toram"; //$NON-NLS-1$
        if (isCppProject) {
            id = "com.fenvavio.advproject.link.cpp.toram"; //$NON-NLS-1$
        }
        IOption manageOpt = targetTool.getOptionBySuperClassId(id);
        if (manageOpt != null) {
            try {
                linkToRam = manageOpt.getBooleanValue();
            } catch (BuildException e) {

            }
        }
        return linkToRam;
    }

    /**
     * The manage option decides whether scripts are generated at all; a missing or unreadable
     * option means not managed.
     */
    private boolean isManaged() {
        boolean managed = false;
        String id = "com.fenvavio.advproject.link.manage"; //$NON-NLS-1$
        if (isCppProject) {
            id = "com.fenvavio.advproject.link.cpp.manage"; //$NON-NLS-1$
        }
        IOption manageOpt = targetTool.getOptionBySuperClassId(id);
        if (manageOpt != null) {
            try {
                managed = manageOpt.getBooleanValue();
            } catch (BuildException e) {

            }
        }
        return managed;
    }

    /**
     * Matches by prefix and case, so "Redlib (nohost)" counts and "redlib" does not; null gives
     * false.
     */
    private boolean isRedlib(String libType) {
        if (libType != null && libType.startsWith(LIBTYPE_REDLIB)) {
            return true;
        }
        return false;
    }

    private void makeBuildArtifactOld() {
        // Uses the same artifact path as getArtifactResource; if the artifact does not exist yet
        // nothing is changed.
        IResource artifact = getArtifactResource();
        if (artifact != null && artifact.exists()) {
            // Set its timestamp to the beginning of time, ensuring that it
            // will be rebuilt.
            artifact.getLocation().toFile().setLastModified(0);
        }
    }
}
