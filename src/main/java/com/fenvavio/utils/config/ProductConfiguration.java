package com.fenvavio.utils.config;

import com.fenvavio.utils.general.Utils;
import com.fenvavio.utils.license.types.AbstractLicense;

import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkUtil;

/**
 * What the running product is: its name and version, its part-support directory files and its
 * licence. No licence is installed in this product, so the licence reads as expired: the
 * unlicensed terms apply (no flash download allowance, no feature that needs an upgrade).
 */
public final class ProductConfiguration {

	private static final String DIRECTORY_FILE = "directory.xml"; //$NON-NLS-1$
	private static final String ALT_DIRECTORY_FILE = "alt_directory.xml"; //$NON-NLS-1$
	private static final long UNLICENSED_DOWNLOAD_LIMIT_K = 0;

	private static final Settings SETTINGS = new Settings();
	private static final UpgradeCheck UPGRADE_CHECK = new UpgradeCheck();
	private static final AbstractLicense UNLICENSED = new AbstractLicense() {
		@Override
		public long getDownloadLimitInK() {
			return UNLICENSED_DOWNLOAD_LIMIT_K;
		}
	};

	/**
	 * The product's configuration settings.
	 */
	public static final class Settings {

		private Settings() {
		}

		/**
		 * True when no valid licence is installed, which is always the case here.
		 */
		public boolean isLicenseExpired() {
			return true;
		}
	}

	/**
	 * Tells which features this edition has without an upgrade.
	 */
	public static final class UpgradeCheck {

		private UpgradeCheck() {
		}

		/**
		 * A feature (e.g. an architecture) is supported only under a valid licence.
		 */
		public boolean isFeatureSupported(String feature) {
			return !SETTINGS.isLicenseExpired();
		}
	}

	private ProductConfiguration() {
	}

	public static boolean isHeadless() {
		return Utils.isCDTHeadless();
	}

	/**
	 * The running product's name, else this bundle's name.
	 */
	public static String getProductName() {
		IProduct product = Platform.getProduct();
		if (product != null && product.getName() != null) {
			return product.getName();
		}
		Bundle bundle = FrameworkUtil.getBundle(ProductConfiguration.class);
		return bundle != null ? bundle.getHeaders().get(Constants.BUNDLE_NAME) : ""; //$NON-NLS-1$
	}

	/**
	 * The version of the product's defining bundle, else of this bundle.
	 */
	public static String getVersionString() {
		IProduct product = Platform.getProduct();
		Bundle bundle = product != null && product.getDefiningBundle() != null ? product.getDefiningBundle()
				: FrameworkUtil.getBundle(ProductConfiguration.class);
		return bundle != null ? bundle.getVersion().toString() : ""; //$NON-NLS-1$
	}

	/**
	 * Name of the part-support directory file (optional: it is built beside the alternate one when
	 * missing).
	 */
	public static String getDirectoryFilename() {
		return DIRECTORY_FILE;
	}

	/**
	 * Name of the alternate part-support directory file, whose presence means part support is
	 * installed.
	 */
	public static String getAltDirectoryFilename() {
		return ALT_DIRECTORY_FILE;
	}

	public static Settings getConfigurationSettings() {
		return SETTINGS;
	}

	/**
	 * The installed licence; with none installed, the unlicensed terms.
	 */
	public static AbstractLicense getLicense() {
		return UNLICENSED;
	}

	public static UpgradeCheck getUpgradeCheck() {
		return UPGRADE_CHECK;
	}
}
