// Stands in for CDT, which no registry serves.
package org.eclipse.cdt.core.templateengine.process;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

/**
 * Helpers of the template processes: reading a template file, expanding its $(key) macros, making folders.
 */
public class ProcessHelper {
	private static final Pattern MACRO = Pattern.compile("\\$\\(([^()\\s]+)\\)"); //$NON-NLS-1$

	public static String readFromFile(URL source) throws IOException {
		try (InputStream in = source.openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The keys of the $(key) macros in the text, in order of first use. */
	public static Set<String> getReplaceKeys(String str) {
		Set<String> keys = new LinkedHashSet<>();
		Matcher m = MACRO.matcher(str);
		while (m.find()) {
			keys.add(m.group(1));
		}
		return keys;
	}

	/** The text with each $(key) of the given keys replaced by its value; keys with no value stay. */
	public static String getValueAfterExpandingMacros(String str, Set<String> keys, Map<String, String> valueStore) {
		for (String key : keys) {
			String value = valueStore.get(key);
			if (value != null) {
				str = str.replace("$(" + key + ")", value); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		return str;
	}

	/** Creates the folder and any missing parent folders in the project. */
	public static void mkdirs(IProject project, IFolder folder) throws CoreException {
		IContainer parent = folder.getParent();
		if (!parent.exists() && parent instanceof IFolder) {
			mkdirs(project, (IFolder) parent);
		}
		if (!folder.exists()) {
			folder.create(true, true, null);
		}
	}
}
