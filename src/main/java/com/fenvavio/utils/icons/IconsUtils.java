package com.fenvavio.utils.icons;

import java.net.URL;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/**
 * Registers images that other bundles ship.
 */
public final class IconsUtils {

	private static final String ICONS = "icons/"; //$NON-NLS-1$

	private IconsUtils() {
	}

	/**
	 * Registers under key the image icons/&lt;path&gt; of the installed bundle bundleId; registers
	 * nothing when the bundle or the image is absent.
	 */
	public static void registerImage(ImageRegistry registry, String key, String bundleId, String path) {
		Bundle self = FrameworkUtil.getBundle(IconsUtils.class);
		BundleContext context = self != null ? self.getBundleContext() : null;
		if (context == null) {
			return;
		}
		// Entries are read from the installed bundle, which need not be resolved.
		for (Bundle bundle : context.getBundles()) {
			if (bundleId.equals(bundle.getSymbolicName())) {
				URL url = bundle.getEntry(ICONS + path);
				if (url != null) {
					registry.put(key, ImageDescriptor.createFromURL(url));
					return;
				}
			}
		}
	}
}
