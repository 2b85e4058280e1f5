package com.fenvavio.advproject.linkertemplate;

import com.fenvavio.advproject.custom.memory.LoadImageFieldEditor;
import com.fenvavio.config.database.ConfigInfo;
import com.fenvavio.config.database.ConfigMemory;
import com.fenvavio.config.database.partssupport.LinkerBuildMacros;

import org.eclipse.cdt.managedbuilder.core.ITool;

/**
 * Generate the link memory based on selection in UI.
 */
public class FMCreateLinkMemory extends AbstractFMLinkerTemplateBase {

    private static final String MEMORY_TEMPLATE_NAME = "memory.ldt"; //$NON-NLS-1$

    private ITool targetTool;
    private boolean isCppProject;

    /**
     * Constructor.
     *
     * @param targetTool
     * @param isCppProject
     * @throws Exception
     */
    public FMCreateLinkMemory(ITool targetTool, boolean isCppProject) throws Exception {
        this.targetTool = targetTool;
        this.isCppProject = isCppProject;
    }

    /**
     * Add to build template macros data model definitions.
     *
     * @param macros
     * @param configInfo
     * @param isLinkToRam
     * @throws Exception
     */
    public void addLinkerBuildMacros(LinkerBuildMacros macros, ConfigInfo configInfo, boolean isLinkToRam) throws Exception {
        macros.addBuildMacro("basename", getName()); //$NON-NLS-1$

        ConfigMemory[] configMemories = configInfo.getConfigMemory();

        String chipname = macros.getValue("chipName"); //$NON-NLS-1$
        ConfigMemory defaultData = configInfo.getDefaultDataSection(chipname);
        ConfigMemory defaultCode = configInfo.getDefaultCodeSection(chipname);
        // At least one default section must exist. If only one exists, the names below use it for
        // both code and data.
        if (defaultData == null && defaultCode == null) {
            throw new Exception("Invalid memory configuration - no memory defined"); //$NON-NLS-1$
        }

        // Reverse default values if one is missing
        String data = defaultData == null ? defaultCode.getName() : defaultData.getName();
        String code = defaultCode == null ? defaultData.getName() : defaultCode.getName();

        // Default is code section; fallback is data
        String linkSection = code == null || isLinkToRam ? data : code;

        // get load image option
        String plainLoadImage = targetTool.getOptionBySuperClassId(isCppProject ? "com.fenvavio.advproject.link.memory.load.image.cpp" //$NON-NLS-1$
                : "com.fenvavio.advproject.link.memory.load.image").getStringValue(); //$NON-NLS-1$

        // get initial state of "Plain Image Loading" checkbox
        String[] plainLoadImageValue = LoadImageFieldEditor.adapt(plainLoadImage);
        // Plain image loading is on only when the first entry parses as "true" (case-insensitive)
        // and there are exactly two entries.
        boolean plainLoadEnabled = Boolean.parseBoolean(plainLoadImageValue[0]) && plainLoadImageValue.length == 2;

        macros.addBuildMacro("PLAIN_LOAD_IMAGE", plainLoadEnabled); //$NON-NLS-1$

        if (plainLoadEnabled) {
            // get the storage memory region from Plain Image value
            String plainLoadEnabledRegion = plainLoadImageValue[1];

            if (plainLoadEnabledRegion != null && !plainLoadEnabledRegion.isEmpty()) {
                // getRegion returns null when no memory matches, and CODEX is then set to null.
                plainLoadEnabledRegion = getRegion(configMemories, plainLoadEnabledRegion);
                macros.addBuildMacro("CODEX", plainLoadEnabledRegion); //$NON-NLS-1$
            }
        }

        // get current dataStorageOption selection
        String userData = targetTool.getOptionBySuperClassId(isCppProject ? "com.fenvavio.advproject.link.memory.data.cpp" //$NON-NLS-1$
                : "com.fenvavio.advproject.link.memory.data").getStringValue(); //$NON-NLS-1$
        // Keep the default unless the user picked a region other than "Default"
        if (userData != null && !userData.isEmpty() && !"Default".equals(userData)) { //$NON-NLS-1$
            // As with CODEX, an unknown region name leaves DATA null rather than keeping the
            // default.
            data = getRegion(configMemories, userData);
        }

        // set "CODE" and "DATA"
        macros.addBuildMacro("CODE", linkSection); //$NON-NLS-1$
        macros.addBuildMacro("DATA", data); //$NON-NLS-1$

        macros.addBuildMacro("LINK_TO_RAM", isLinkToRam); //$NON-NLS-1$

        // Each alias also becomes a macro holding the memory's name, so templates can refer to
        // regions by alias.
        for (ConfigMemory configMemory : configMemories) {
            macros.addBuildMacro(configMemory.getAlias(), configMemory.getName());
        }
    }

    /**
     * Matches alias or name exactly and case-sensitively. Memories are checked in array order and
     * the first match wins. Returns null when none match, including for an empty array.
     */
    public static String getRegion(ConfigMemory[] memories, String nameOrAlias) {
        for (ConfigMemory memory : memories) {
            // first check to see if it's an alias
            if (memory.getAlias() != null && memory.getAlias().equals(nameOrAlias)) {
                return memory.getName();
            }
            // check if it's an actual name
            if (memory.getName() != null && memory.getName().equals(nameOrAlias)) {
                return memory.getName();
            }
        }
        return null;
    }

    public void dispose() {
    }

    @Override
    public String getScriptType() {
        return SCRIPT_TYPE_MEM;
    }

    @Override
    public String getTemplateName() {
        return MEMORY_TEMPLATE_NAME;
    }

}
