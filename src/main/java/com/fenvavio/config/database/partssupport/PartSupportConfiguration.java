package com.fenvavio.config.database.partssupport;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

import com.fenvavio.config.database.ChipVendor;
import com.fenvavio.utils.general.Reporter;

/**
 * The part support of the workbench: the chip databases contributed to the extension point
 * {@value #EXTENSION_POINT_ID} ({@code <database class="..."/>}), created once.
 */
public class PartSupportConfiguration {

	public static final String EXTENSION_POINT_ID = "com.fenvavio.advproject.partsupport"; //$NON-NLS-1$
	private static final String ELEMENT_DATABASE = "database"; //$NON-NLS-1$

	private static PartSupportConfiguration instance;

	private List<AbstractChipConfigurationDatabase> databases;

	public static synchronized PartSupportConfiguration getInstance() {
		if (instance == null) {
			instance = new PartSupportConfiguration();
		}
		return instance;
	}

	/** The chip databases, in contribution order; a database that cannot be created is logged and left out. */
	public synchronized List<AbstractChipConfigurationDatabase> getChipVendorDatabases() {
		if (databases == null) {
			databases = new ArrayList<>();
			IExtensionRegistry registry = Platform.getExtensionRegistry();
			if (registry != null) {
				for (IConfigurationElement element : registry.getConfigurationElementsFor(EXTENSION_POINT_ID)) {
					if (ELEMENT_DATABASE.equals(element.getName())) {
						try {
							databases.add((AbstractChipConfigurationDatabase) element.createExecutableExtension("class")); //$NON-NLS-1$
						} catch (Exception e) {
							Reporter.log(e);
						}
					}
				}
			}
		}
		return databases;
	}

	/**
	 * The part of that name (and vendor, unless null). A database that accepts the project's part
	 * settings is preferred; null when no database has the part.
	 */
	public ChipVendor findChipVendor(String vendor, String chip, IProject project) {
		if (chip == null) {
			return null;
		}
		ChipVendor found = null;
		for (AbstractChipConfigurationDatabase db : getChipVendorDatabases()) {
			ChipVendor cv = db.findChipVendor(vendor, chip);
			if (cv != null) {
				if (project == null || db.matchPart(project, cv)) {
					return cv;
				}
				if (found == null) {
					found = cv;
				}
			}
		}
		return found;
	}

	/** Lets every database refresh the projects that use it. */
	public void refreshProjects() {
		for (AbstractChipConfigurationDatabase db : getChipVendorDatabases()) {
			db.refreshProjects();
		}
	}
}
