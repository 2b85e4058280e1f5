/*
 * Static helpers for CDT managed-build options: finding options in a tool by value-handler extra
 * argument or by base id, resolving the configuration or project behind a build object, reading a
 * library type from a dotted option value, reading a managed-link flag, and rewriting preprocessor
 * defines. modifyDefines is the write path: it walks a holder's options and merges defines both
 * into list-valued symbol options and into a space-separated assembler flag string. The two
 * mergeEntries overloads apply the same keep-or-drop rules to these two shapes. printInfo is debug
 * tracing, gated by a constant.
 */
package com.fenvavio.advproject.custom;

import com.fenvavio.advproject.Activator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IBuildObject;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IFolderInfo;
import org.eclipse.cdt.managedbuilder.core.IHoldsOptions;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IResourceConfiguration;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.internal.core.MultiResourceInfo;
import org.eclipse.cdt.managedbuilder.internal.core.ResourceInfo;
import org.eclipse.core.resources.IProject;

/**
 * Collection of utility functions regarding handlers
 *
 */
public class OptionHandlerUtils {

	private final static String UNKNOWN_PROJECT = "<unknown>"; //$NON-NLS-1$
	private final static String HDRLIB = "hdrlib"; //$NON-NLS-1$
	/**
	 * Escaped because String.split takes a regular expression, where a bare dot would match any
	 * character.
	 */
	private final static String DOT = "\\."; //$NON-NLS-1$
	public final static String EXTRA_ARCHITECTURE = "architecture"; //$NON-NLS-1$
	public final static String EXTRA_FPU = "fpu"; //$NON-NLS-1$
	public final static String EXTRA_DIALECT = "dialect"; //$NON-NLS-1$
	public final static String EXTRA_HEADER = "header"; //$NON-NLS-1$
	public final static String EXTRA_LIBRARIES = "libraries"; //$NON-NLS-1$
	public final static String EXTRA_NANOFLOAT_PRINTF = "nanofloat"; //$NON-NLS-1$
	public final static String EXTRA_NANOFLOAT_SCANF = "nanofloat.scanf"; //$NON-NLS-1$
	public final static String EXTRA_SPECS = "specs"; //$NON-NLS-1$
	/**
	 * A compile-time false, so printInfo prints nothing unless this value changes.
	 */
	private static final boolean debug = false;
	private static final String ERR_UNKNOWN_OBJECT = "Internal: Unknown %s %s"; //$NON-NLS-1$
	private static final String WHITESPACES = "\\s+"; //$NON-NLS-1$
	private static final String DEFINE = "-D"; //$NON-NLS-1$
	private static final String ID_GAS_MISC_FLAGS = "asm.option.flags"; //$NON-NLS-1$

	/**
	 * Allows to search a option using its extraArgument
	 *
	 * @param tool
	 * @param extraArgument
	 * @return null if not found
	 */
	public static IOption findOption(ITool tool, String extraArgument) {
		IOption option = null;
		// A null argument returns null without reading the tool; matching ignores case, and the
		// first match wins.
		if (extraArgument != null) {
			for (IOption current : tool.getOptions()) {
				String extraArg = current.getValueHandlerExtraArgument();
				if (extraArgument.equalsIgnoreCase(extraArg)) {
					option = current;
					break;
				}
			}
		}
		return option;
	}

	/**
	 * Allows to search a option using its id
	 *
	 * @param tool
	 * @param id
	 * @return
	 */
	public static IOption findOptionById(ITool tool, String id) {
		for (IOption option : tool.getOptions()) {
			final String baseId = option.getBaseId();
			// A match on base id wins; getOptionById is tried only when no option's base id
			// matches.
			if (baseId.equals(id)) {
				return option;
			}
		}
		return tool.getOptionById(id);
	}

	/**
	 *
	 * @see findOption
	 * @param tool
	 * @param extraArgument
	 * @return
	 */
	public static IOption[] findOptions(ITool tool, String extraArgument) {
		ArrayList<IOption> option = new ArrayList<IOption>();
		// Uses the same matching as findOption but collects every match; a null argument gives an
		// empty array.
		if (extraArgument != null) {
			for (IOption current : tool.getOptions()) {
				String extraArg = current.getValueHandlerExtraArgument();
				if (extraArgument.equalsIgnoreCase(extraArg)) {
					option.add(current);
				}
			}
		}
		return option.toArray(new IOption[option.size()]);
	}

	/**
	 * Returns a valid configuration for a given IBuildObject
	 *
	 * @param configuration
	 * @return
	 */
	public static IConfiguration getConfiguration(IBuildObject configuration) {
		IConfiguration config = null;
		if (configuration instanceof IConfiguration) {
			config = (IConfiguration) configuration;
		} else if (configuration instanceof IResourceConfiguration) {
			config = ((IResourceConfiguration) configuration).getParent();
		}
		// These two tests run after the earlier branches, so for an object that also matched
		// above, the parent found here replaces the earlier one. Unrecognized types give null.
		if (configuration instanceof ResourceInfo) {
			config = ((ResourceInfo) configuration).getParent();
		}
		if (configuration instanceof MultiResourceInfo) {
			config = ((MultiResourceInfo) configuration).getParent();
		}
		return config;
	}

	public static String getLibtype(IOption option) {
		String libType = null;
		String libId = (String) option.getValue();
		if (libId == null) {
			libId = (String) option.getDefaultValue();
		}
		if (libId != null) {
			// Example: "p.q.r" gives "q"; "p.hdrlib.r" has hdrlib second-to-last, so it gives "r".
			// A value with no dot gives null, and so does a null value whose default is also null.
			String[] parts = libId.split(DOT);
			if (parts.length > 1) {
				libType = parts[parts.length - 2];
				if (HDRLIB.equals(libType)) {
					libType = parts[parts.length - 1];
				}
			}
		}
		return libType;
	}

	/**
	 * Returns a valid project for a given IBuildObject
	 *
	 * @param configuration
	 * @return
	 */
	@SuppressWarnings("restriction")
	public static IProject getProject(IBuildObject configuration) {
		IProject project = null;
		if (configuration instanceof ITool) {
			ITool tool = (ITool) configuration;
			IBuildObject parent = tool.getParent();
			// A tool whose parent is not a tool chain gives null without any report.
			if (parent instanceof IToolChain) {
				IToolChain tc = (IToolChain) parent;
				project = (IProject) tc.getParent().getOwner();
			}
		} else if (configuration instanceof IConfiguration) {
			project = (IProject) ((IConfiguration) configuration).getOwner();
		} else if (configuration instanceof IResourceConfiguration) {
			project = (IProject) ((IResourceConfiguration) configuration).getOwner();
		} else if (configuration instanceof ResourceInfo) {
			IConfiguration config = ((ResourceInfo) configuration).getParent();
			project = (IProject) config.getOwner();
		} else if (configuration instanceof IFolderInfo) {
			IConfiguration config = ((IFolderInfo) configuration).getParent();
			project = (IProject) config.getOwner();
		} else {
			// Any other type is reported as an error, and null is returned.
			Activator.getDefault().reportError(String.format(ERR_UNKNOWN_OBJECT, IBuildObject.class.getSimpleName(),
					configuration.getClass().getSimpleName()));

		}
		return project;
	}

	public static boolean isManaged(ITool tool) {
		String manageId = "com.fenvavio.advproject.link.manage"; //$NON-NLS-1$
		// C++-filtered tools read a different option id; a missing option or a BuildException both
		// give false.
		if (tool.getNatureFilter() == ITool.FILTER_CC) {
			manageId = "com.fenvavio.advproject.link.cpp.manage"; //$NON-NLS-1$;
		}
		IOption manageOpt = tool.getOptionBySuperClassId(manageId);
		boolean manage = false;
		try {
			if (manageOpt != null) {
				manage = manageOpt.getBooleanValue();
			}
		} catch (BuildException e) {
		}
		return manage;
	}

	/**
	 * Example: original [A, B, C], remove [B, C], new [C, D]. A is kept; B is dropped; C is kept
	 * because it is also new; D is then appended, giving [A, C, D].
	 */
	private static List<String> mergeEntries(List<String> original, List<String> remove, List<String> newEntriesToMerge) {
		LinkedHashSet<String> newEntries = new LinkedHashSet<>(newEntriesToMerge.size());
		newEntries.addAll(newEntriesToMerge);
		LinkedHashSet<String> newList = new LinkedHashSet<>();
		for (String def:original) {
			if (!remove.contains(def)) {
				newList.add(def);
				// Kept entries leave newEntries so they are not appended again at the end.
				newEntries.remove(def);
			}else if (newEntries.remove(def)){
				newList.add(def);
			}
		}
		for (String entry: newEntries) {
			newList.add(entry);
		}
		// The LinkedHashSet drops duplicates and keeps first-seen order.
		return newList.stream().collect(Collectors.toList());
	}

	private static void appendDefine(StringBuilder sb, String define) {
		sb.append(define);
		sb.append(' ');
	}

	/**
	 * Applies the list rules to a whitespace-split flag string; only tokens starting with -D are
	 * filtered, and other tokens are copied as they are, duplicates included. Example: "-DA -DB
	 * -O2" with remove [B] and new [C] gives "-DA -O2 -DC".
	 */
	private static String mergeEntries(String original, List<String> remove, List<String> newEntriesToMerge) {
		LinkedHashSet<String> newEntries = new LinkedHashSet<>(newEntriesToMerge.size());
		newEntries.addAll(newEntriesToMerge);
		LinkedHashSet<String> newAddedEntries = new LinkedHashSet<>();
		StringBuilder sb = new StringBuilder();
		List<String> values = Arrays.asList(original.split(WHITESPACES));
		for (String v:values) {
			if (v.startsWith(DEFINE)) {
				String def = v.substring(DEFINE.length());
				// A bare "-D" with nothing after it is dropped.
				if (!def.isEmpty()) {
					if (!remove.contains(def)) {
						// Remove and new lists are compared with the text after -D, including any
						// =value; newAddedEntries keeps an identical -D token from being written
						// twice.
						if (newAddedEntries.add(v)) {
							appendDefine(sb, v);
						}
						newEntries.remove(def);
					}else if (newEntries.remove(def) && newAddedEntries.add(v)){
						appendDefine(sb, v);
					}
				}
			}else {
				appendDefine(sb, v);
			}
		}
		for (String newEntry: newEntries) {
			if (!newEntry.isEmpty()) {
				// New defines get the -D prefix and empty ones are skipped; trim below removes the
				// trailing space left by appendDefine.
				appendDefine(sb, DEFINE.concat(newEntry));
			}
		}
		return sb.toString().trim();
	}

	/**
	 * Wraps one define in a list for the list-based overload.
	 */
	public static boolean modifyDefines(IHoldsOptions holder, String newDefine, List<String> possValue) throws BuildException {
		List<String> newDefines = new ArrayList<>();
		newDefines.add(newDefine);
		return modifyDefines(holder, newDefines, possValue);
	}
	@SuppressWarnings("unchecked")
	public static boolean modifyDefines(IHoldsOptions holder, List<String> newDefines, List<String> possValue) throws BuildException {
		boolean modified = false;
		for (IOption option:holder.getOptions()) {
			// The list path only looks at options that have a superclass and hold preprocessor
			// symbols; the cast assumes the list holds strings.
			if (option.getSuperClass() != null && option.getValueType() == IOption.PREPROCESSOR_SYMBOLS) {
				Object vals = option.getValue();
				if (vals instanceof List) {
					List<String> values = (List<String>) vals;
					List<String> newValues = mergeEntries(values, possValue, newDefines);
					// setValue runs only when the merge changes something, so the method returns
					// true only if at least one option was rewritten.
					if (!newValues.equals(values)) {
						option.setValue(newValues);
						modified = true;
					}
				}
			} else if (option.getId().contains(ID_GAS_MISC_FLAGS)) {
				// Assembler option whose id contains the flags id holds defines inside a single
				// string.
				Object vals = option.getValue();
				if (vals instanceof String) {
					// Trimming first keeps whitespace alone from counting as a change against the
					// trimmed merge result.
					String values = ((String) vals).trim();
					String newValues = mergeEntries(values, possValue, newDefines);
					if (!newValues.equals(values)) {
						option.setValue(newValues);
						modified = true;
					}
				}
			}
		}
		return modified;
	}


	/**
	 * The message starts with the option id, or failing that the tool or configuration id; tool is
	 * cast to ITool, so a holder of another type would fail here.
	 */
	public static void printInfo(String event, IBuildObject configuration, IHoldsOptions tool, IOption option, String extraArgument) {
		if (debug) {
			StringBuilder sb = new StringBuilder(Activator.LOG_TAG);
			String toolId = null;
			if (option != null)
				sb.append(option.getId());
			else if (tool != null)
				sb.append(((ITool)tool).getId());
			else if (configuration != null)
				sb.append(configuration.getId());

			sb.append(" event:"); //$NON-NLS-1$
			sb.append(event);

			if (configuration != null) {
				sb.append(" configuration:"); //$NON-NLS-1$
				sb.append(configuration.toString());
			}
			if (option != null) {
				sb.append(" option:"); //$NON-NLS-1$
				sb.append(option.getId());
			}
			if (tool != null) {
				toolId = ((ITool)tool).getId();
				// Keeps only the text before the first dot, e.g. "a.b.c" gives "a".
				toolId = toolId.contains(".") ? toolId.substring(0, toolId.indexOf('.')) : toolId; //$NON-NLS-1$
				sb.append(" tool:"); //$NON-NLS-1$
				sb.append(toolId);
			}
			if (extraArgument != null) {
				sb.append(" extra arg:"); //$NON-NLS-1$
				sb.append(extraArgument);
			}
			System.out.println(sb.toString());
		}
	}
}
