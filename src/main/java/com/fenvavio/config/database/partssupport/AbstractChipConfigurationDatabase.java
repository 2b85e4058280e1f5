package com.fenvavio.config.database.partssupport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICStorageElement;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.jface.resource.ImageDescriptor;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.fenvavio.config.ChangeChipUtils;
import com.fenvavio.config.database.ChipVendor;
import com.fenvavio.config.database.ConfigMemory;
import com.fenvavio.utils.general.Reporter;

/**
 * Base of a chip configuration database: the parts of one kind of part support, read from part
 * directory files, and what the database keeps in a project.
 * <p>
 * A part directory file lists parts as
 * {@code <partDirectory><part vendor="" chip="" file=""/></partDirectory>}, where
 * {@code file} is the part's information list, relative to the directory file or absolute.
 */
public abstract class AbstractChipConfigurationDatabase {

	private static final String PLUGIN_ID = "com.fenvavio.config"; //$NON-NLS-1$

	/** Session property of a project: the name of the manifest of its part. */
	public static final QualifiedName MANIFEST_NAME_PROPERTY = new QualifiedName(PLUGIN_ID, "manifestName"); //$NON-NLS-1$

	/** Session property of a project: its part settings are to be read again. */
	public static final QualifiedName PROP_RESET = new QualifiedName(PLUGIN_ID, "reset"); //$NON-NLS-1$

	private static final String SVD_STORAGE_ID = PLUGIN_ID + ".svd"; //$NON-NLS-1$
	private static final String SVD_PATH = "path"; //$NON-NLS-1$

	private static final String ELEMENT_DIRECTORY = "partDirectory"; //$NON-NLS-1$
	private static final String ELEMENT_PART = "part"; //$NON-NLS-1$

	private final List<ChipVendor> chipVendors = new ArrayList<>();

	public abstract String getName();

	public abstract String getDescription();

	public abstract boolean isInstalled();

	public abstract boolean isInstalled(ChipVendor chipVendor);

	public abstract IPath getInstallPath(ChipVendor chipVendor);

	/** The handler of the part's linker script when the database is not installed, else null. */
	public abstract AbstractLinkerScriptHandler getLinkerScript(ChipVendor chipVendor, int nature);

	/** The linker-script handlers of this part support. */
	public abstract List<AbstractLinkerScriptHandler> getLinkerScripts();

	public abstract void save(IProject project, Object data, ChipVendor chipVendor, Map<String, String> map,
			ICProjectDescription cachedProjectDescription);

	public abstract Map<String, String> load(IProject project, ChipVendor chipVendor);

	/** Removes what the database stored in the project. */
	public abstract void cleanStorage(IProject project, ICProjectDescription cachedProjectDescription);

	/** A value the database stored in the project, or null. */
	public abstract String getEntry(IProject project, String entry);

	/** Whether the project's part settings can come from this database. */
	public abstract boolean matchPart(IProject project, ChipVendor chipVendor);

	public abstract ChangeChipUtils.ChangeChipStatus changeChipInProject(IProject project, ChipVendor oldChipVendor,
			ChipVendor newChipVendor, Map<String, String> oldProjectProperties, Map<String, String> newProjectProperties);

	public abstract boolean isFreeRTOS(IProject project);

	public abstract ImageDescriptor getChipCategoryLogo();

	/** Refreshes the projects that use this database after a change of part settings. */
	public abstract void refreshProjects();

	/** The parts of this database, in directory order. */
	public List<ChipVendor> getChipVendors() {
		return chipVendors;
	}

	/** The part of that name (and vendor, unless null), ignoring case, or null. */
	public ChipVendor findChipVendor(String vendor, String chip) {
		for (ChipVendor cv : chipVendors) {
			if (cv.getChip().equalsIgnoreCase(chip) && (vendor == null || vendor.equalsIgnoreCase(cv.getVendor()))) {
				return cv;
			}
		}
		return null;
	}

	/** Adds a part unless one of the same vendor and name is already there. */
	public void addChipVendor(ChipVendor chipVendor) {
		if (findChipVendor(chipVendor.getVendor(), chipVendor.getChip()) == null) {
			chipVendors.add(chipVendor);
		}
	}

	/** Stores a value in a project storage element. */
	protected static void addEntry(String value, ICStorageElement storage, String key) {
		storage.setAttribute(key, value);
	}

	/** A value of a project storage element, or null. */
	protected static String getEntry(ICStorageElement storage, String key) {
		return storage.getAttribute(key);
	}

	/**
	 * Fills the database from the part directory files: the parts of the main file, then those of
	 * the alternate file not listed yet. Either file may be null; an unreadable file is logged.
	 */
	protected void buildEntries(File dirFile, File altFile) {
		for (File file : new File[] { dirFile, altFile }) {
			if (file == null || !file.exists()) {
				continue;
			}
			try (InputStream in = new FileInputStream(file)) {
				NodeList parts = ConfigMemory.readDocument(in).getElementsByTagName(ELEMENT_PART);
				for (int i = 0; i < parts.getLength(); i++) {
					Element part = (Element) parts.item(i);
					File xml = new File(part.getAttribute("file")); //$NON-NLS-1$
					if (!xml.isAbsolute()) {
						xml = new File(file.getParentFile(), part.getAttribute("file")); //$NON-NLS-1$
					}
					addChipVendor(new ChipVendor(part.getAttribute("vendor"), part.getAttribute("chip"), xml, this)); //$NON-NLS-1$ //$NON-NLS-2$
				}
			} catch (Exception e) {
				Reporter.log(e);
			}
		}
	}

	/**
	 * Builds a part directory file of the information lists found in a folder and its
	 * sub-folders, as a temporary file (deleted on exit) with absolute paths.
	 */
	protected File buildTempDirectoryFile(File dir) throws IOException {
		List<Path> files;
		try (Stream<Path> walk = Files.walk(dir.toPath(), 2)) {
			files = walk.filter(p -> p.toString().toLowerCase().endsWith(".xml")).sorted().toList(); //$NON-NLS-1$
		}
		File dirFile = File.createTempFile(ELEMENT_DIRECTORY, ".xml"); //$NON-NLS-1$
		dirFile.deleteOnExit();
		try (Writer w = Files.newBufferedWriter(dirFile.toPath(), StandardCharsets.UTF_8)) {
			w.write("<" + ELEMENT_DIRECTORY + ">\n"); //$NON-NLS-1$ //$NON-NLS-2$
			for (Path file : files) {
				try (InputStream in = Files.newInputStream(file)) {
					Element root = ConfigMemory.readDocument(in).getDocumentElement();
					if ("infoList".equals(root.getNodeName())) { //$NON-NLS-1$
						w.write(String.format("  <part vendor=\"%s\" chip=\"%s\" file=\"%s\"/>\n", //$NON-NLS-1$
								root.getAttribute("vendor"), root.getAttribute("chip"), //$NON-NLS-1$ //$NON-NLS-2$
								file.toAbsolutePath().toString().replace("&", "&amp;").replace("\"", "&quot;"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					}
				} catch (Exception e) {
					Reporter.log(e);
				}
			}
			w.write("</" + ELEMENT_DIRECTORY + ">\n"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return dirFile;
	}

	/**
	 * The peripheral description (SVD) file path stored in the project, or null.
	 *
	 * @throws FileNotFoundException when the project has no C/C++ project description
	 */
	public static String getSvdPathFromProject(IProject project) throws FileNotFoundException, CoreException {
		ICProjectDescription description = CoreModel.getDefault().getProjectDescription(project, false);
		if (description == null) {
			throw new FileNotFoundException("No C/C++ settings in project " + project.getName()); //$NON-NLS-1$
		}
		ICStorageElement storage = description.getStorage(SVD_STORAGE_ID, false);
		String path = storage == null ? null : storage.getAttribute(SVD_PATH);
		return path == null || path.isEmpty() ? null : path;
	}

	/** Stores the peripheral description (SVD) file path in the project; false when it cannot. */
	public static boolean setSvdPathInProject(IProject project, String path) {
		ICProjectDescription description = CoreModel.getDefault().getProjectDescription(project, true);
		if (description == null) {
			return false;
		}
		try {
			description.getStorage(SVD_STORAGE_ID, true).setAttribute(SVD_PATH, path == null ? "" : path); //$NON-NLS-1$
			CoreModel.getDefault().setProjectDescription(project, description);
			return true;
		} catch (CoreException e) {
			Reporter.log(e);
			return false;
		}
	}
}
