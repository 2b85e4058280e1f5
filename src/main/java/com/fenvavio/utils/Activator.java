package com.fenvavio.utils;

import com.fenvavio.utils.general.Utils;

import java.io.File;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * The utilities' shared instance. Its preference store is the instance-scope preferences of the
 * qualifier {@code com.fenvavio.utils}; the part-support directories (directories.bin) default to
 * the {@code data} folder shipped in this bundle.
 */
public final class Activator {

	private static final String PLUGIN_ID = "com.fenvavio.utils"; //$NON-NLS-1$
	private static final String KEY_DIRECTORIES = "directories.bin"; //$NON-NLS-1$
	private static final String DATA_FOLDER = "data"; //$NON-NLS-1$

	private static Activator instance;

	private IPreferenceStore store;

	private Activator() {
	}

	public static synchronized Activator getDefault() {
		if (instance == null) {
			instance = new Activator();
		}
		return instance;
	}

	public synchronized IPreferenceStore getPreferenceStore() {
		if (store == null) {
			store = new ScopedPreferenceStore(InstanceScope.INSTANCE, PLUGIN_ID);
			store.setDefault(KEY_DIRECTORIES, dataFolder().getAbsolutePath());
		}
		return store;
	}

	private static File dataFolder() {
		Bundle bundle = FrameworkUtil.getBundle(Activator.class);
		File folder = Utils.getBundleFile(bundle, DATA_FOLDER);
		return folder != null ? folder : Platform.getStateLocation(bundle).append(DATA_FOLDER).toFile();
	}
}
