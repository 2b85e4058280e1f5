package com.fenvavio.utils.general;

import com.fenvavio.utils.Activator;
import com.fenvavio.utils.config.ProductConfiguration;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.URIUtil;
import org.eclipse.core.variables.VariablesPlugin;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * General helpers: headless state, the tool homes, part-support files and variable expansion.
 * <p>
 * Each home is the system property {@code com.fenvavio.utils.<key>}, else the preference
 * {@code <key>} of the utilities store, else a folder in this plug-in's state location.
 */
public final class Utils {

	private static final String PROPERTY_PREFIX = "com.fenvavio.utils."; //$NON-NLS-1$
	private static final String KEY_INSTALL_HOME = "install.home"; //$NON-NLS-1$
	private static final String KEY_BINARIES_HOME = "binaries.home"; //$NON-NLS-1$
	private static final String KEY_WIZARDS_HOME = "wizards.home"; //$NON-NLS-1$
	private static final String KEY_SERVER_HOME = "server.home"; //$NON-NLS-1$
	private static final String KEY_FLASH_HOME = "flash.home"; //$NON-NLS-1$
	private static final String KEY_DIRECTORIES = "directories.bin"; //$NON-NLS-1$
	private static final String PROPERTY_SPECIAL_DEBUG = PROPERTY_PREFIX + "specialDebug"; //$NON-NLS-1$

	private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)\\}"); //$NON-NLS-1$
	private static final Pattern PLAIN_VARIABLE = Pattern.compile("\\$\\{([\\w.]+)\\}"); //$NON-NLS-1$
	/** A Cortex-M core as cm4, m33, cortex-m0+, Cortex-M0plus or cm35p. */
	private static final Pattern CORTEX_M = Pattern.compile("(?i)(?:cortex-?|c)?m(\\d+p?)(\\+|plus)?"); //$NON-NLS-1$

	private Utils() {
	}

	/**
	 * True when no workbench runs (a headless build or runtime).
	 */
	public static boolean isCDTHeadless() {
		return !PlatformUI.isWorkbenchRunning();
	}

	/**
	 * True when this product runs without its UI; the same rule as {@link #isCDTHeadless()}.
	 */
	public static boolean isMCUXHeadless() {
		return isCDTHeadless();
	}

	public static boolean isWindows() {
		return System.getProperty("os.name", "").startsWith("Windows"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * True when the system property {@code com.fenvavio.utils.specialDebug} is "true".
	 */
	public static boolean isSpecialDebugMode() {
		return Boolean.getBoolean(PROPERTY_SPECIAL_DEBUG);
	}

	/**
	 * Product name and version, e.g. "Name v1.2.3".
	 */
	public static String getVersionString() {
		return ProductConfiguration.getProductName() + " v" + ProductConfiguration.getVersionString(); //$NON-NLS-1$
	}

	public static IPath getInstallHome() {
		return home(KEY_INSTALL_HOME, Platform.getStateLocation(FrameworkUtil.getBundle(Utils.class)));
	}

	public static IPath getBinariesHome() {
		return home(KEY_BINARIES_HOME, getInstallHome().append("bin")); //$NON-NLS-1$
	}

	public static IPath getWizardHome() {
		return home(KEY_WIZARDS_HOME, getInstallHome().append("Wizards")); //$NON-NLS-1$
	}

	/**
	 * The debug server's binaries; its parent holds the server's Wizards folder.
	 */
	public static IPath getLinkServerBinariesHome() {
		return home(KEY_SERVER_HOME, getInstallHome().append("server").append("binaries")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public static IPath getLinkServerFlashHome() {
		return home(KEY_FLASH_HOME, getLinkServerBinariesHome().append("Flash")); //$NON-NLS-1$
	}

	private static IPath home(String key, IPath defaultHome) {
		String value = System.getProperty(PROPERTY_PREFIX + key);
		if (value == null || value.isBlank()) {
			value = Activator.getDefault().getPreferenceStore().getString(key);
		}
		return value == null || value.isBlank() ? defaultHome : new Path(replaceSystemVariables(value.trim()));
	}

	/**
	 * The first existing file of this name in the part-support directories (the ';'-separated
	 * preference directories.bin), or null.
	 */
	public static File getConfigFile(String name) {
		if (name == null) {
			return null;
		}
		for (String dir : Activator.getDefault().getPreferenceStore().getString(KEY_DIRECTORIES).split(";")) { //$NON-NLS-1$
			if (!dir.isBlank()) {
				File file = new File(replaceSystemVariables(dir.trim()), name);
				if (file.exists()) {
					return file;
				}
			}
		}
		return null;
	}

	/**
	 * The bundle's entry at this path as a local file or folder, or null when the bundle has no such
	 * entry. An entry that is no file on disk is extracted (FileLocator.toFileURL).
	 */
	public static File getBundleFile(Bundle bundle, String path) {
		URL entry = bundle.getEntry(path);
		if (entry == null) {
			return null;
		}
		try {
			URL local = FileLocator.resolve(entry);
			if (!"file".equals(local.getProtocol())) { //$NON-NLS-1$
				local = FileLocator.toFileURL(entry);
			}
			return URIUtil.toFile(URIUtil.toURI(local));
		} catch (IOException | URISyntaxException e) {
			Reporter.log(e);
			return null;
		}
	}

	/**
	 * A file URL whose path is not percent-encoded, so that callers may use getFile() as a path.
	 */
	@SuppressWarnings("deprecation")
	public static URL toURL(File file) throws MalformedURLException {
		return file.getAbsoluteFile().toURL();
	}

	/**
	 * Expands each ${name} from the properties; an unknown name is kept when keepUnknown is true,
	 * else removed.
	 */
	public static String replaceVariables(String text, Properties variables, boolean keepUnknown) {
		Matcher m = VARIABLE.matcher(text);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			String value = variables.getProperty(m.group(1));
			m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : keepUnknown ? m.group() : "")); //$NON-NLS-1$
		}
		return m.appendTail(sb).toString();
	}

	/**
	 * Expands ${name} from the environment or system properties, then the Eclipse string variables
	 * (${env_var:x}, ${system:x}, ${workspace_loc:x}, ...); unknown variables are kept.
	 */
	public static String replaceSystemVariables(String text) {
		Matcher m = PLAIN_VARIABLE.matcher(text);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			String value = System.getenv(m.group(1));
			if (value == null) {
				value = System.getProperty(m.group(1));
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : m.group()));
		}
		String result = m.appendTail(sb).toString();
		if (result.contains("${") && VariablesPlugin.getDefault() != null) { //$NON-NLS-1$
			try {
				result = VariablesPlugin.getDefault().getStringVariableManager().performStringSubstitution(result, false);
			} catch (CoreException e) {
				Reporter.log(e);
			}
		}
		return result;
	}

	/**
	 * Resolves ${ProjName}, ${ProjDirPath} and ${workspace_loc} against the project, then the
	 * system variables.
	 */
	public static String substituteVariabile(String path, IProject project) {
		String result = path.replace("${ProjName}", project.getName()); //$NON-NLS-1$
		if (project.getLocation() != null) {
			result = result.replace("${ProjDirPath}", project.getLocation().toOSString()); //$NON-NLS-1$
		}
		result = result.replace("${workspace_loc}", //$NON-NLS-1$
				ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString());
		return replaceSystemVariables(result);
	}

	/**
	 * The GCC -mcpu name of a Cortex-M core given as cm4, m33, cortex-m0+, ...; other names are
	 * returned as given.
	 */
	public static String getGCCName(String core) {
		if (core == null) {
			return null;
		}
		Matcher m = CORTEX_M.matcher(core.trim());
		if (!m.matches()) {
			return core;
		}
		return "cortex-m" + m.group(1).toLowerCase() + (m.group(2) != null ? "plus" : ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * Opens the file in its editor in the active workbench page; does nothing headless.
	 */
	public static void openFileInEditor(final IFile file) {
		Display display = Reporter.display();
		if (display == null) {
			return;
		}
		display.syncExec(() -> {
			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			if (window != null && window.getActivePage() != null) {
				try {
					IDE.openEditor(window.getActivePage(), file);
				} catch (PartInitException e) {
					Reporter.log(e);
				}
			}
		});
	}
}
