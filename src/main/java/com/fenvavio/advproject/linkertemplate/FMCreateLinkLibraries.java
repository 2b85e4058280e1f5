/*
 * Prepares the data model for the library.ldt template. It reads library.properties from the
 * plugin data area and looks up the entry keyed by the current `inclisttype` macro value. It then
 * splits that entry into a list of library names, published as `libraries`, alongside `basename`
 * and `scriptType`.
 */
package com.fenvavio.advproject.linkertemplate;

import com.fenvavio.config.database.partssupport.LinkerBuildMacros;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Handles library template.
 */
public class FMCreateLinkLibraries extends AbstractFMLinkerTemplateBase {

    private static final String VAR_LIBRARIES = "libraries"; //$NON-NLS-1$

    private static final String LIBRARY_TEMPLATE_NAME = "library.ldt"; //$NON-NLS-1$

    private static final String LIBRARY_PROPERTIES = "library.properties"; //$NON-NLS-1$

    public FMCreateLinkLibraries() throws Exception {
    }

    /**
     * Add to build template macros data model definitions.
     *
     * @param macros
     * @throws Exception
     */
    public void addLinkerBuildMacros(LinkerBuildMacros macros) throws Exception {
        macros.addBuildMacro("basename", getName()); //$NON-NLS-1$

        Properties libProps = new Properties();
        // A null directory places the file at the top of the plugin data area; if the file is
        // missing, the properties stay empty and no `libraries` macro is added.
        File libPropsFile = getSettingsFile(null, LIBRARY_PROPERTIES);
        if (libPropsFile != null && libPropsFile.exists()) {
            try (FileInputStream is = new FileInputStream(libPropsFile)) {
                libProps.load(is);
            }
        }

        String incListType = macros.getValue("inclisttype"); //$NON-NLS-1$
        String libs = libProps.getProperty(incListType);
        if (libs != null) {
            List<Object> libraries = new ArrayList<>();
            // The pattern splits on single whitespace characters, so "c m  gcc" yields "c", "m",
            // "" and "gcc"; the empty string is dropped below.
            String[] liblist = libs.split("\\s"); //$NON-NLS-1$
            for (int i = 0; i < liblist.length; i++) {
                if (!liblist[i].isEmpty()) {
                    libraries.add(liblist[i]);
                }
            }
            // `libraries` is added only when the property exists, so the template has to handle
            // its absence.
            macros.addFreemakerMacro(VAR_LIBRARIES, libraries);
        }
        macros.addFreemakerMacro("scriptType", getScriptType()); //$NON-NLS-1$
    }

    public void dispose() {
    }

    @Override
    public String getScriptType() {
        return SCRIPT_TYPE_LIB;
    }

    @Override
    public String getTemplateName() {
        return LIBRARY_TEMPLATE_NAME;
    }

}
