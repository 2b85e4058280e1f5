package com.fenvavio.advproject.linker;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Check for valid script name
 *
 */
public class LinkerScriptName
{
    private static final String SCRIPT_EXTENSION = "ld"; //$NON-NLS-1$

    private final String scriptName;
    private boolean modified = false;

    /**
     * @param name
     */
    public LinkerScriptName( String name, String projectName)
    {
        this.scriptName = checkName( name, projectName);
        // A null or blank name becomes the derived default, so modified is true. The comparison
        // ignores case, so a case-only difference never counts as modified.
        modified = !scriptName.equalsIgnoreCase( name);
    }

    /**
     * Ensure script name is valid
     *
     * @param value
     * @param projectName
     * @return checked name
     */
    private String checkName( String value, String projectName)
    {
        // Blank input takes the project name with its extension replaced by "ld": "proj" gives
        // "proj.ld" and "a.b" gives "a.ld". Non-blank names are returned untrimmed and unchecked.
        if( (value == null) || (value.trim().length() == 0)) {
            IPath newScriptName = new Path(projectName);
            newScriptName = newScriptName.removeFileExtension().addFileExtension( SCRIPT_EXTENSION);
            value = newScriptName.toPortableString().trim();
        }
        return value;
    }

    /**
     * @return the name
     */
    public String getName()
    {
        return scriptName;
    }

    /**
     * @return the modified flag
     */
    public boolean isModified()
    {
        return modified;
    }
}
