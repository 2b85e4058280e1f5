package com.fenvavio.config.database.partssupport;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.PatternSyntaxException;

import org.eclipse.core.resources.IProject;

import com.fenvavio.config.database.TargetConfig;
import com.fenvavio.config.info.IMulticoreInfo;

/**
 * Base of a linker-script handler: which parts it serves (vendor, processor and part patterns,
 * nature) and the values the linker scripts of those parts take.
 */
public abstract class AbstractLinkerScriptHandler {

	/** Nature of a handler or tool: C, C++, or both. */
	private static final int NATURE_BOTH = 2;

	/** Metadata key of a part's alignment that overrides the handler's section alignments. */
	private static final String PART_ALIGN = "partAlign"; //$NON-NLS-1$

	public abstract String getVendor();

	/** Regular expression of the cores served; null serves every core. */
	public abstract String getProc();

	/** Regular expression of the parts served; null serves every part. */
	public abstract String getPart();

	/** 0 = C, 1 = C++, 2 = both. */
	public abstract int getNature();

	/** True when the handler serves every vendor. */
	public abstract boolean isGenericVendor();

	/** Whether the handler serves projects of installed (true) or other part support. */
	public abstract boolean matchProjectType(boolean isInternalPartSupport);

	/** Regular expressions (comma-separated) of library and header ids to hide; may be null. */
	public abstract String getExclude();

	public abstract String getStartSymbol();

	public abstract String getTextAlign();

	public abstract String getDataAlign();

	public abstract String getBssAlign();

	public abstract String getMtbSupported();

	public abstract String getIohMemory(String chip);

	public abstract String geteCRP();

	public abstract String getCrpAddress();

	public abstract String getFlashSecurityAddress();

	public abstract String getStackSectionName();

	public abstract IMulticoreInfo getMulticoreInfo();

	public abstract URL getScriptAsUrl(IProject project, String chip, String natureString);

	public abstract String getScriptName();

	public abstract String getMetadata(String key);

	/** The core name the handler's multicore info expects for a project's core. */
	public abstract String adaptCore(String processor, IProject project);

	/** The part's alignment when its metadata sets one, else the given value. */
	public String getpartAlignOverrideValue(String value) {
		String override = getMetadata(PART_ALIGN);
		return override != null ? override : value;
	}

	/**
	 * The handler for a part: among the handlers of every chip database that serve the project
	 * type, nature, vendor, core and part, one for that part before one for the vendor, and that
	 * before a generic one. Null when none serves it.
	 */
	public static AbstractLinkerScriptHandler findEntry(String vendor, String core, String chip, IProject project,
			int nature, boolean isInstalled) {
		AbstractLinkerScriptHandler best = null;
		int bestScore = -1;
		for (AbstractChipConfigurationDatabase db : PartSupportConfiguration.getInstance().getChipVendorDatabases()) {
			for (AbstractLinkerScriptHandler h : db.getLinkerScripts()) {
				if (!h.matchProjectType(isInstalled)
						|| !(h.getNature() == nature || h.getNature() == NATURE_BOTH || nature == NATURE_BOTH)
						|| !(h.isGenericVendor() || matches(h.getVendor(), vendor))
						|| !matches(h.getProc(), core) || !matches(h.getPart(), chip)) {
					continue;
				}
				int score = (h.getPart() != null ? 2 : 0) + (h.isGenericVendor() ? 0 : 1);
				if (score > bestScore) {
					best = h;
					bestScore = score;
				}
			}
		}
		return best;
	}

	/** The handler for the project's part (see {@link #findEntry(String, String, String, IProject, int, boolean)}), or null. */
	public static AbstractLinkerScriptHandler findEntry(IProject project, int nature) {
		TargetConfig tc = TargetConfig.findTargetConfig(project.getName());
		if (tc == null || tc.getVendorPackage() == null) {
			return null;
		}
		if (!tc.isInstalled()) {
			return (AbstractLinkerScriptHandler) tc.getLinkerScript(nature);
		}
		return findEntry(tc.getVendorPackage().getVendor(), tc.getCore(), tc.getVendorPackage().getChip(), project,
				nature, true);
	}

	/** The exclude patterns of every handler of every chip database. */
	public static List<String> getExcludes() {
		List<String> excludes = new ArrayList<>();
		for (AbstractChipConfigurationDatabase db : PartSupportConfiguration.getInstance().getChipVendorDatabases()) {
			for (AbstractLinkerScriptHandler h : db.getLinkerScripts()) {
				if (h.getExclude() != null) {
					for (String exclude : h.getExclude().split(",")) { //$NON-NLS-1$
						if (!exclude.isBlank()) {
							excludes.add(exclude.trim());
						}
					}
				}
			}
		}
		return excludes;
	}

	/** A null pattern matches anything; otherwise the whole value must match, ignoring case. */
	private static boolean matches(String pattern, String value) {
		if (pattern == null) {
			return true;
		}
		if (value == null) {
			return false;
		}
		try {
			return value.matches("(?i)" + pattern); //$NON-NLS-1$
		} catch (PatternSyntaxException e) {
			return pattern.equalsIgnoreCase(value);
		}
	}
}
