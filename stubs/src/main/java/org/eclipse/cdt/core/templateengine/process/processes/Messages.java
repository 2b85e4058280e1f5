// Stands in for CDT, which no registry serves.
package org.eclipse.cdt.core.templateengine.process.processes;

import java.util.Map;

/**
 * Texts of the template engine's own processes, by key.
 */
public class Messages {
	private static final Map<String, String> TEXTS = Map.of(
			"AddFiles.1", "Source directory not found: ", //$NON-NLS-1$ //$NON-NLS-2$
			"AddFiles.2", "Source directory cannot be read: ", //$NON-NLS-1$ //$NON-NLS-2$
			"AddFiles.3", "Cannot read the file: ", //$NON-NLS-1$ //$NON-NLS-2$
			"AddFiles.4", "Cannot open the file: ", //$NON-NLS-1$ //$NON-NLS-2$
			"AddFiles.5", "The file exists and may not be replaced", //$NON-NLS-1$ //$NON-NLS-2$
			"AddFiles.6", "Adding the files failed: ", //$NON-NLS-1$ //$NON-NLS-2$
			"AddFiles.7", "Copying the files failed: ", //$NON-NLS-1$ //$NON-NLS-2$
			"CreateSourceFolder.2", "Creating the source folder failed: ", //$NON-NLS-1$ //$NON-NLS-2$
			"AppendToMBSStringListOptionValues.0", "Appending to the option values failed: "); //$NON-NLS-1$ //$NON-NLS-2$

	/** The text of the key, or the key in '!' marks when there is none. */
	public static String getString(String key) {
		return TEXTS.getOrDefault(key, '!' + key + '!');
	}
}
