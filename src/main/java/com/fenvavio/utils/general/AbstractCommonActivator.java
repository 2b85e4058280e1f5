package com.fenvavio.utils.general;

import com.fenvavio.utils.config.ProductConfiguration;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Base of a plug-in activator: runs {@link #post_start(BundleContext)} once the plug-in has started
 * and offers logging, tracing, error reports, plugin.properties strings and the plug-in's data files.
 * Reports open a dialog only while a workbench runs; headless they are only logged.
 */
public abstract class AbstractCommonActivator extends AbstractUIPlugin {

	/** Prefix of log and trace lines. */
	public static final String LOG_TAG = "[MCU] "; //$NON-NLS-1$

	private static final String PLUGIN_PROPERTIES = "plugin.properties"; //$NON-NLS-1$
	private static final String[] DATA_FOLDERS = { "data/", "" }; //$NON-NLS-1$ //$NON-NLS-2$

	private Properties resources;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		post_start(context);
	}

	/**
	 * Hook run at the end of {@link #start(BundleContext)}; does nothing here.
	 */
	public void post_start(BundleContext context) {
	}

	public String getPluginID() {
		return getBundle().getSymbolicName();
	}

	/**
	 * Logs the message as an error and shows it in an error box when a workbench runs.
	 */
	public void reportError(final String message) {
		Reporter.log(new Status(IStatus.ERROR, getPluginID(), message));
		final Display display = Reporter.display();
		if (display != null) {
			display.asyncExec(() -> MessageDialog.openError(display.getActiveShell(),
					ProductConfiguration.getProductName(), message));
		}
	}

	public void reportException(Throwable e) {
		reportException(e, null);
	}

	/**
	 * Logs the exception, with the context text as message when given, and shows it when a
	 * workbench runs.
	 */
	public void reportException(Throwable e, String context) {
		final IStatus status = new Status(IStatus.ERROR, getPluginID(),
				context != null ? context : String.valueOf(e.getMessage() != null ? e.getMessage() : e), e);
		Reporter.log(status);
		final Display display = Reporter.display();
		if (display != null) {
			display.asyncExec(() -> ErrorDialog.openError(display.getActiveShell(),
					ProductConfiguration.getProductName(), null, status));
		}
	}

	/**
	 * Prints the message when the plug-in's debug option {@code <plugin id>/debug} is on.
	 */
	public void trace(String message) {
		if (isDebugging()) {
			System.out.println(LOG_TAG + message);
		}
	}

	public void trace(Throwable e) {
		if (isDebugging()) {
			e.printStackTrace(System.out);
		}
	}

	/**
	 * Logs an information message; a non-null data object is appended to it, or attached when it is
	 * a Throwable.
	 */
	public void log(String message, Object data) {
		Throwable e = data instanceof Throwable ? (Throwable) data : null;
		String text = (data == null || e != null) ? message : message + " " + data; //$NON-NLS-1$
		Reporter.log(new Status(IStatus.INFO, getPluginID(), text, e));
	}

	public void log(Throwable e) {
		Reporter.log(new Status(IStatus.ERROR, getPluginID(),
				String.valueOf(e.getMessage() != null ? e.getMessage() : e), e));
	}

	/**
	 * The plug-in's data file at this relative path: the one shipped in the bundle's data folder or
	 * root when there is one, else the file of that path in the plug-in's state location (which
	 * may not exist).
	 */
	public File getPluginDataFile(String relPath) {
		for (String base : DATA_FOLDERS) {
			File file = Utils.getBundleFile(getBundle(), base + relPath);
			if (file != null) {
				return file;
			}
		}
		return getStateLocation().append(relPath).toFile();
	}

	/**
	 * The string of this key in the bundle's plugin.properties, or the key when it has none.
	 */
	public synchronized String getResourceString(String key) {
		if (resources == null) {
			resources = new Properties();
			URL url = FileLocator.find(getBundle(), new Path(PLUGIN_PROPERTIES), null);
			if (url != null) {
				try (InputStream in = url.openStream()) {
					resources.load(in);
				} catch (IOException e) {
					log(e);
				}
			}
		}
		return resources.getProperty(key, key);
	}
}
