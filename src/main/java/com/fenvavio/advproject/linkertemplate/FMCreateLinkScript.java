package com.fenvavio.advproject.linkertemplate;

import com.fenvavio.config.database.ConfigInfo;
import com.fenvavio.config.database.partssupport.LinkerBuildMacros;

/**
 * Creates linker script.
 */
public class FMCreateLinkScript extends AbstractFMLinkerTemplateBase {

    /**
     * Root template name. The loader looks for it in the project, then searchPath, then the
     * LinkServer Wizards/linker folder, then the plugin settings directory.
     */
    public static final String ROOT_SCRIPT_TEMPLATE_NAME = "linkscript.ldt"; //$NON-NLS-1$

    public FMCreateLinkScript() throws Exception {
    }

    /**
     * Add to build template macros data model definitions.
     *
     * @param macros
     * @param configInfo
     * @param isLinkToRam
     * @throws Exception
     */
    public void addLinkerBuildMacros(LinkerBuildMacros macros, ConfigInfo configInfo, boolean isLinkToRam)
            throws Exception {
    }

    public void dispose() {
    }

    @Override
    public String getScriptType() {
        // Marks this generator's output as the top-level script, as opposed to the library or
        // memory parts.
        return SCRIPT_TYPE_SCRIPT;
    }

    @Override
    public String getTemplateName() {
        return ROOT_SCRIPT_TEMPLATE_NAME;
    }

}
