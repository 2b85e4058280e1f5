package com.fenvavio.config.database;

import java.io.File;
import java.util.Map;
import java.util.Objects;

import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;

import com.fenvavio.config.database.partssupport.AbstractChipConfigurationDatabase;

/**
 * One part of a chip database: vendor, part name and its information list file.
 */
public class ChipVendor {

	private final String vendor;
	private final String chip;
	private final File xmlFile;
	private final AbstractChipConfigurationDatabase db;

	public ChipVendor(String vendor, String chip, File xmlFile, AbstractChipConfigurationDatabase db) {
		this.vendor = vendor;
		this.chip = chip;
		this.xmlFile = xmlFile;
		this.db = db;
	}

	public String getVendor() {
		return vendor;
	}

	public String getChip() {
		return chip;
	}

	/** The part's information list. */
	public File getXMLFile() {
		return xmlFile;
	}

	public AbstractChipConfigurationDatabase getDb() {
		return db;
	}

	public IPath getInstallPath() {
		return db.getInstallPath(this);
	}

	public boolean isInstalled() {
		return db.isInstalled(this);
	}

	/** The part properties stored in the project by this part's database. */
	public Map<String, String> load(IProject project) {
		return db.load(project, this);
	}

	/** Stores the part properties in the project through this part's database. */
	public void save(IProject project, Object data, Map<String, String> properties, ICProjectDescription cachedProjectDescription) {
		db.save(project, data, this, properties, cachedProjectDescription);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ChipVendor)) {
			return false;
		}
		ChipVendor other = (ChipVendor) obj;
		return Objects.equals(vendor, other.vendor) && Objects.equals(chip, other.chip) && Objects.equals(db, other.db);
	}

	@Override
	public int hashCode() {
		return Objects.hash(vendor, chip);
	}

	@Override
	public String toString() {
		return chip;
	}
}
