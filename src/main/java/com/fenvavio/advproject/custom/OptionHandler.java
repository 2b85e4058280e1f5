/*
 * Reacts to build-tool option events for options whose value-handler extra argument names one of
 * the recognised types. handleValue checks that the holder is a tool and sends each event to its
 * handler. Each handler maps the extra argument to an integer type and switches on it. Applying a
 * change can re-derive the thumb flag from the architecture, rename the linker script, or rewrite
 * preprocessor and assembler symbols to match the chosen header library. Setting defaults happens
 * only when a target configuration exists for the project. Static helpers find a tool's options by
 * the suffix of their IDs and resolve enumerated values to their display names.
 */
package com.fenvavio.advproject.custom;

import com.fenvavio.advproject.Activator;
import com.fenvavio.advproject.common.CommonProjectUtils;
import com.fenvavio.advproject.linker.CreateLinkerScript2;
import com.fenvavio.advproject.linker.LinkerScriptName;
import com.fenvavio.config.database.TargetConfig;
import com.fenvavio.utils.config.ProductConfiguration;

import java.util.ArrayList;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IBuildObject;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IFolderInfo;
import org.eclipse.cdt.managedbuilder.core.IHoldsOptions;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IResourceConfiguration;
import org.eclipse.cdt.managedbuilder.core.IResourceInfo;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.core.ManagedOptionValueHandler;
import org.eclipse.cdt.managedbuilder.internal.core.ResourceInfo;
import org.eclipse.core.resources.IProject;

/**
 * The class holds no instance fields; every piece of state it reads or writes lives in the
 * options, tools and configurations passed in.
 */
public class OptionHandler extends ManagedOptionValueHandler {
	
	/**
	 * Takes two arguments in getProject: the interface's simple name, then the unexpected holder's
	 * class name.
	 */
	private static final String ERR_UNKNOWN_OBJECT = "Internal: Unknown %s %s";
	private static final String ERR_NOT_TOOL = "Internal: holder is not a tool";
	
	/**
	 * Extra-argument words are matched case-insensitively by getExtraType(String); findOption also
	 * compares them against the base suffix of option IDs.
	 */
	private static final String EXTRA_ARCH = "arch";
	private static final String EXTRA_ARCHITECTURE = "architecture";
	private static final String EXTRA_CONFIG = "config";
	private static final String EXTRA_HEADER = "header";
	private static final String EXTRA_LIBRARIES = "libraries";		
	public static final String EXTRA_MANAGE = "manage";
	private static final String EXTRA_SCRIPT = "script";
	private static final String EXTRA_STORE = "store";
	private static final String EXTRA_THUMB = "thumb";
	private static final String EXTRA_THUMB_INTERWORK = "thumbinterwork";
	private static final String EXTRA_FPU = "fpu";
	private static final String EXTRA_STACKOFFSET = "stackOffset";
	private static final String EXTRA_OPTSPACE = "optspace";
	private static final String EXTRA_LINK_TORAM = "toram";
	private static final String EXTRA_CRP		= "crp";
	private static final String EXTRA_SCRIPTDIR		= "scriptdir";
	
	
	/**
	 * Used by getExtraType(IOption) to remap a linker tool's header-library option to T_LIBRARIES.
	 */
	public static final String OPTION_HDRLIB = "hdrlib";
	
	// Use exclusively integers sequentially starting at 0
	public static final int T_HEADER = 0;
	public static final int T_LIBRARIES = 1;		
	public static final int T_MANAGE = 2;
	public static final int T_SCRIPT = 3;
	public static final int T_THUMB = 4;
	public static final int T_STORE = 5;		
	public static final int T_CONFIG = 6;
	public static final int T_ARCHITECTURE = 7;
	public static final int T_THUMB_INTERWORK = 8;
	public static final int T_LINK_TO_RAM = 9;  
	public static final int T_FPU = 10;
	public static final int T_STACKOFFSET = 11;
	public static final int T_OPTSPACE = 12;
	public static final int T_CRP	= 13;
	public static final int T_SCRIPTDIR	= 14;


	/**
	 * Returned by getExtraType when no entry in knownTypes matches, including for a null argument.
	 */
	public static final int T_UNKNOWN = -1;

	/**
	 * Searched linearly by getExtraType. Both "arch" and "architecture" map to T_ARCHITECTURE, so
	 * two words yield the same type.
	 */
	private static final TypeMap[] knownTypes = {
		new TypeMap(EXTRA_HEADER, T_HEADER),
		new TypeMap(EXTRA_LIBRARIES, T_LIBRARIES),		
		new TypeMap(EXTRA_MANAGE, T_MANAGE),
		new TypeMap(EXTRA_SCRIPT, T_SCRIPT),			
		new TypeMap(EXTRA_THUMB, T_THUMB),
		new TypeMap(EXTRA_THUMB_INTERWORK, T_THUMB_INTERWORK),
		new TypeMap(EXTRA_STORE, T_STORE),		
		new TypeMap(EXTRA_CONFIG, T_CONFIG),
		new TypeMap(EXTRA_ARCH, T_ARCHITECTURE),
		new TypeMap(EXTRA_ARCHITECTURE, T_ARCHITECTURE),
		new TypeMap(EXTRA_LINK_TORAM, T_LINK_TO_RAM),
		new TypeMap(EXTRA_FPU, T_FPU),
		new TypeMap(EXTRA_STACKOFFSET, T_STACKOFFSET),
		new TypeMap(EXTRA_OPTSPACE, T_OPTSPACE),		
		new TypeMap(EXTRA_CRP, T_CRP),		
		new TypeMap(EXTRA_SCRIPTDIR, T_SCRIPTDIR)

	};
	
	/**
	 * changeHeaderOptions tries the C option ID first and falls back to the C++ one.
	 */
	private static final String CPP_HEADER_ID = "com.fenvavio.advproject.cpp.hdrlib";
	private static final String GCC_HEADER_ID = "com.fenvavio.advproject.gcc.hdrlib";
	/**
	 * Matched as a substring of option IDs in configureHeaders to find the assembler's flags
	 * string.
	 */
	private static final String GAS_MISC_FLAGS_ID = "asm.option.flags";
	private static final String DEFINE = "-D";
	/**
	 * The regex matches one whitespace character, so runs of spaces produce empty tokens when a
	 * line is split on it.
	 */
	private static final String WHITESPACE = "\\s";
	
	/**
	 * Runs at class load, so Activator.getDefault() must already be available. substring(2) drops
	 * the first two characters and throws if the resource string is shorter than that.
	 */
	private static final String NEWLIB = Activator.getDefault().getResourceString("crt.mcu.hdrlib.newlib.cmd").substring(2);
	private static final String REDLIB = Activator.getDefault().getResourceString("crt.mcu.hdrlib.codered.cmd").substring(2);
	/**
	 * Checked with contains against enumerated IDs in configureHeaders, not compared for equality.
	 */
	private static final String REDLIB_ENUM_ID = "codered";
	private static final String NEWLIB_ENUM_ID = "newlib";

	/**
	 * Pairs an extra-argument word with its type constant for the knownTypes table.
	 */
	private static class TypeMap {
		String name;
		int id;
		TypeMap(String name, int id) {
			this.name = name;
			this.id = id;
		}
	}
	
	private static final boolean debug = false;
	private static final boolean applyToHeaders = false;

	/**
	 * Finds the option by its ID suffix, not by its extra argument; returns null when the tool has
	 * no such option.
	 */
	public static IOption findArchOption(ITool tool) {
		return findOption(tool, T_ARCHITECTURE);
	}
	
	/**
	 * Performs the same lookup as findScriptOption.
	 */
	public static IOption findLinkerScriptOption(ITool tool) {
		return findOption(tool, T_SCRIPT);
	}
	
	public static IOption findFPUOption(ITool tool) {
		return findOption(tool, T_FPU);
	}
		
	/**
	 * Returns the first option whose ID suffix maps to extraType, or null if none does. For
	 * example, an ID ending in ".arch.42" reduces to "arch", giving T_ARCHITECTURE.
	 */
	private static IOption findOption(ITool tool, int extraType) {
		IOption opt = null;
		IOption[] options = tool.getOptions();
		
		for (int i = 0; i < options.length; i++) {
			String suffix = getBaseSuffix(options[i].getId());
			int type = getExtraType(suffix);
			
			if (type == extraType) {
				opt = options[i];
				break;
			}
		}
		return opt;
	}
	
	/**
	 * Uses String.matches, so the pattern must match the whole ID and not just part of it.
	 */
	private static IOption findOption(ITool tool, String idPattern) {
		IOption opt = null;
		IOption[] options = tool.getOptions();
		
		for (int i = 0; i < options.length; i++) {
			if (options[i].getId().matches(idPattern)) {
				opt = options[i];
				break;
			}
		}
		
		return opt;
	}
	
	public static IOption findThumbOption(ITool tool) {
		return findOption(tool, T_THUMB);
	}
	
	public static IOption findScriptOption(ITool tool) {
		return findOption(tool, T_SCRIPT);
	}

	/**
	 * The value is cast to String, so an option holding another type throws ClassCastException. If
	 * both the value and the default are null, null is returned.
	 */
	public static String getActualValue(IOption option) throws BuildException {
		String value = (String) option.getValue();
		if (value == null) {
			value = (String) option.getDefaultValue();
		}
		if (option.getValueType() == IOption.ENUMERATED) {
			String[] apps = option.getApplicableValues();
			
			// For each applicable name, the name is compared first and then its ID. A stored ID is
			// therefore turned into its display name, while a stored name is returned in its
			// listed spelling.
			for (int i = 0; i < apps.length; i++) {
				String id = option.getEnumeratedId(apps[i]);
				if (apps[i].equalsIgnoreCase(value)) {
					return apps[i];
				} else if (id.equalsIgnoreCase(value)) {
					return option.getEnumName(id);
				}
			}
			
			// An enumerated value that matches no name or ID is passed back unchanged.
			return value;
		}
		return value;
	}
	
	/*
	 * Converts option.header to header
	 */
	public static String getBaseSuffix(String id) {
		// If the ID has no dot, lastIndexOf gives -1 and the whole ID becomes the suffix. An ID
		// ending in a dot leaves an empty suffix, and charAt(0) then throws.
		int index = id.lastIndexOf('.');
		String suffix = id.substring(index + 1);

		// Only the first character is tested. For example, "a.option.header.123" gives "123", so
		// the previous dot is found and "header" is returned. "arch.1" gives "arch" because the
		// second lookup returns -1.
		if (Character.isDigit(suffix.charAt(0))) {
			// Re-use index here
			index = id.lastIndexOf('.', index - 1);
			suffix = id.substring(index + 1, id.lastIndexOf('.'));
		}
		
		return suffix;
	}
	
	/**
	 * Reads the option's value-handler extra argument rather than its ID, unlike findOption.
	 */
	public static int getExtraType(IOption option) {
		String extra = option.getValueHandlerExtraArgument();
		int type = getExtraType(extra);
		// Applies only when the word is unknown, equals "hdrlib", and the holder's base ID starts
		// with the linker tool prefix.
		if ((type == T_UNKNOWN) && OPTION_HDRLIB.equalsIgnoreCase(extra) && option.getOptionHolder().getBaseId().startsWith("com.fenvavio.advproject.link")) {
			// Linker hdrlib option is not correctly setup
			type = T_LIBRARIES;
		}
		return type;
	}

	public static int getExtraType(String extra) {
		for (int i = 0; i < knownTypes.length; i++) {
			if (knownTypes[i].name.equalsIgnoreCase(extra))
				return knownTypes[i].id;
		}
		return T_UNKNOWN;
	}

	/**
	 * Checks are made in this order, and each cast assumes the owner is an IProject. A holder of
	 * another type is reported and null is returned. A null holder reaches holder.getClass() and
	 * throws NullPointerException.
	 */
	public static IProject getProject(IBuildObject holder) {
		IProject project = null;
		if (holder instanceof IConfiguration) {
			project = (IProject)((IConfiguration)holder).getOwner();
		}
		else if (holder instanceof IResourceConfiguration) {
			project = (IProject)((IResourceConfiguration)holder).getOwner();
		}
		else if (holder instanceof ResourceInfo) {
			project = (IProject)((ResourceInfo)holder).getParent().getOwner();
		}
		else if (holder instanceof IFolderInfo) {
			project = (IProject)((IFolderInfo)holder).getParent().getOwner();
		} else {
			Activator.getDefault().reportError(String.format(ERR_UNKNOWN_OBJECT, IBuildObject.class.getSimpleName(), holder.getClass().getSimpleName()));
		}
		return project;
	}

	/**
	 * A missing option, or a BuildException while resolving its value, counts as not thumb-only.
	 * The resolved display name is what gets tested.
	 */
	public static boolean isThumbOnly(IOption archOption){
		if (archOption == null)
			return false;
		
		try {
			return CommonProjectUtils.isThumbOnly(getActualValue(archOption));
		} catch (BuildException e) {
			return false;
		}
	}
	
	/**
	 * Uses the same null and exception handling as isThumbOnly, but checks VFP support instead.
	 */
	public static boolean isVFPSupported(IOption archOption) {
		if (archOption == null)
			return false;
		
		try {
			return CommonProjectUtils.isVFPSupported(getActualValue(archOption));
		} catch (BuildException e) {
			return false;
		}
	}	
	
	public static void printInfo(String event, IBuildObject holder, IHoldsOptions options, IOption option, String extraArg) {
	}
	

	/**
	 * Called on every EVENT_OPEN. Any BuildException is swallowed, so a failed fixup leaves the
	 * option as it was. Types without a branch are left untouched.
	 */
	private void fixupOption(IBuildObject holder, IHoldsOptions options, IOption option, int extraType) {		
		try {
			if (extraType == T_ARCHITECTURE) {
				fixupThumb(holder, options, option);
			} else if (extraType == T_LIBRARIES) {
				fixupHeaders(holder, options, option);
			} else if (extraType == T_OPTSPACE) {
				// optimisation level needs no fixup
			} else if (extraType == T_HEADER) {
				configureHeaders(holder, options, option);
			}
		} catch (BuildException e) {
			// Ignore
		}
	}	
	
	/**
	 * Handles only architecture options and takes one of two routes depending on how the option is
	 * currently stored.
	 */
	private void fixupThumb(IBuildObject holder, IHoldsOptions options, IOption option) throws BuildException {
		if (option.getValueType() == IOption.STRING) {
			// The value is read before the type changes to ENUMERATED, while it is still a plain
			// string.
			String value = (String)option.getValue();
			if (value == null) { value = (String)option.getDefaultValue(); }
			
			option.setValueType(IOption.ENUMERATED);

			String[] apps = option.getApplicableValues();
			// Both the value and the default become the ID whose name matches the old string,
			// ignoring case. The loop does not break, so the last match wins. If nothing matches,
			// the old string stays as the value.
			for (int i = 0; i < apps.length; i++) {
				if (apps[i].equalsIgnoreCase(value)) {
					String id = option.getEnumeratedId(apps[i]);
					option.setValue(id);
					option.setDefaultValue(id);
				}
			}
		} else	if (option.getValueType() == IOption.ENUMERATED) {	
			// Set thumb based upon arch value
			IConfiguration config = getConfiguration(holder);
			ITool tool = null;
			// A holder that is not a tool leaves tool null, and setThumbFlag then does nothing.
			if (options instanceof ITool) {
				tool = (ITool)options;
			}
			setThumbFlag(config, tool, option);
		}		
	}	

	private void UNUSEDconfigureHeaders(IBuildObject holder, IHoldsOptions options, IOption option) throws BuildException {
		// Set other link options based upon hdrlib value
			
		String toolId = options.getBaseId();
			
		// Read the value of this hdrlib option
		String enumValue = (String)option.getValue();
		if (enumValue == null) { enumValue = (String)option.getDefaultValue(); }
		String enumCommand = option.getEnumCommand(enumValue);
			
		// set all other hdrlib options to be the same
		ITool[] tools = null;
		if (holder instanceof IResourceInfo) {
			IResourceInfo info = (IResourceInfo)holder;
			tools = info.getTools();
		} else
		if (holder instanceof IConfiguration) {
			IConfiguration cfg = (IConfiguration)holder;
			tools = cfg.getFilteredTools();
		}
		if (tools != null) {
			for (int i = 0; i < tools.length; i++) {
				if (tools[i].getBaseId().equals(toolId)) {
					continue;
				}
				
				IOption[] toolOpts = tools[i].getOptions();
				for (int j = 0; j < toolOpts.length; j++) {
					if (option.getBaseId().equals(toolOpts[j].getBaseId())) {
						continue;
					}
					int typ = getExtraType(toolOpts[j]);
					if ((typ == T_HEADER) || (typ == T_LIBRARIES)) {
						// Set hdrlib extra type option
						enumValue = (String)toolOpts[j].getValue();
						if (enumValue == null) { enumValue = (String)toolOpts[j].getDefaultValue(); }
						String enumC = toolOpts[j].getEnumCommand(enumValue);
						if (!enumC.equals(enumCommand)) {
							String[] apps = toolOpts[j].getApplicableValues();
								
							for (int k = 0; k < apps.length; k++) {
								enumC = toolOpts[j].getEnumCommand(apps[k]);
								if (enumC.equals(enumCommand)) {
									toolOpts[j].setValue(apps[k]);
									break;
								}
							}
						}
					}
				}
			}
		}
			
		configureHeaders(holder, options, option);
	}
	
	/**
	 * Keeps the preprocessor symbols of the same tool in step with the selected header/library
	 * entry. Only options of this tool are touched, not options of other tools.
	 */
	private void configureHeaders(IBuildObject holder, IHoldsOptions options, IOption option) throws BuildException {
		String value = (String)option.getValue();
		if (value == null) { value = (String)option.getDefaultValue(); }
		// Stays empty when the selected entry's command does not start with -D. In that case every
		// known library symbol is removed and nothing is added.
		String symbol = new String();
		String enumCmd = option.getEnumCommand(value);
		if (enumCmd.startsWith(DEFINE)) {
			symbol = option.getEnumCommand(value).substring(DEFINE.length());
		}
		
		// Build list of the symbols of all libs and headers for easy replacement.
		String[] libs = option.getApplicableValues();
		ArrayList<String> libAndHdList = new ArrayList<String>();
		// Collects the symbol of every applicable entry so any old choice can be recognised. A -D
		// command gives its name. Otherwise an ID containing "codered" or "newlib" gives the
		// resource-based symbol. All other entries are skipped.
		for(int i = 0; i < libs.length; i++){
			//extract the symbol for the lib & hd
			String libSymbol = option.getEnumeratedId(libs[i]);
			enumCmd = option.getEnumCommand(libSymbol);
			if (enumCmd.startsWith(DEFINE)) {
				libSymbol = enumCmd.substring(DEFINE.length());
			} else if (libSymbol.contains(REDLIB_ENUM_ID)){
				libSymbol = REDLIB;
			} else if (libSymbol.contains(NEWLIB_ENUM_ID)) { 
				libSymbol = NEWLIB; 
			} else {
				libSymbol = null; 
			}
			if (libSymbol != null) {
				libAndHdList.add(libSymbol);		
			}
		}
		
		IOption[] opts = options.getOptions();
		for (int i = 0; i < opts.length; i++) {
			if (opts[i].getValueType() == IOption.PREPROCESSOR_SYMBOLS) {
				Object v = opts[i].getValue();
				// Only values that really are ArrayList are rewritten; any other list type is left
				// alone.
				if (v instanceof ArrayList) {
					ArrayList<String> list = (ArrayList<String>)v;
					ArrayList<String> newList = new ArrayList<String>();
					boolean existing = false;
					for (String str : list) {
						// Each entry that is a known library symbol becomes the new symbol. For
						// example, with "-DLIB_A" and "-DLIB_B" offered and B selected,
						// ["DEBUG","LIB_A"] becomes ["DEBUG","LIB_B"]. Two old symbols would
						// become two copies of the new one.
						if (libAndHdList.contains(str)) {
							str = symbol;
							existing = true;
						}
						// Drops any empty entry, which includes replaced entries when the new
						// symbol is empty.
						if (!str.isEmpty()) {
							newList.add(str);
						}
					}
					// If no old library symbol was present, the new symbol is appended at the end.
					if (!existing && !symbol.isEmpty()) {
						newList.add(symbol);
					}
					// setValue is skipped when nothing changed, so an unchanged option is not
					// rewritten.
					if (!newList.equals(list))
					{
						opts[i].setValue(newList);
					}
				}
			} 
			// the USER DEFN string for gas?
			else if (opts[i].getId().contains(GAS_MISC_FLAGS_ID)) {
				Object v = opts[i].getValue();
				boolean existing = false;
				// Only string values are rewritten. Because of the else-if, a preprocessor-symbol
				// option is never treated as assembler flags.
				if (v instanceof String) {
					String line = (String) v;
					line = line.trim();
					StringBuilder temp = new StringBuilder();
					// following could still be a bit iffy for paths to files that 
					// contain white space. Would have to tokenise by hand.
					String[] sections = line.split(WHITESPACE);
					// Rebuilds the line token by token with single spaces. For example, "-O2
					// -DLIB_A -g" with an empty symbol yields "-O2  -g", since the emptied token
					// still adds its space.
					for(int u = 0; u < sections.length; u++){
						String str = sections[u];
						
						if (str.startsWith(DEFINE)) {
							String def = sections[u].substring(DEFINE.length());
							if (libAndHdList.contains(def)) {
								// if lib is being removed remove symbol as well
								if (symbol.isEmpty()){
									str = new String();
								} else {
									str = DEFINE + symbol;
								}
								existing = true;
							}
						}
						temp.append(str).append(' ');
					}
					// The new -D flag is appended only when no old library define was found.
					if (!existing && !symbol.isEmpty()) {
						temp.append(DEFINE).append(symbol).append(' ');
					}
					// The original line was trimmed, so the comparison ignores only leading and
					// trailing whitespace.
					String newLine = temp.toString().trim();
					if (!newLine.equals(line)) {
						opts[i].setValue(newLine);
					}
				}
			}
		}
	}
	
	private void fixupHeaders(IBuildObject holder, IHoldsOptions options, IOption option) throws BuildException {
	}	
	
	/**
	 * Applies the given library name to the header option of every other tool in the configuration.
	 * 
	 * @param cfg
	 * @param tool
	 * @param libName
	 * @throws BuildException
	 */
	
	private void changeHeaderOptions(IConfiguration cfg, ITool tool, String libName) throws BuildException {
		// The tools are filtered by the configuration, and the caller's own tool is skipped by
		// reference identity.
		ITool[] tools = cfg.getFilteredTools();
		
		for (int i = 0; i < tools.length; i++) {
			if (tools[i] == tool) {
				continue;		// skip ourself
			}
			IOption option = tools[i].getOptionById(GCC_HEADER_ID);
			if (option == null) {
				// Try CPP
				option = tools[i].getOptionById(CPP_HEADER_ID);
			}
			if (option != null) {
				String value = (String)option.getValue();
				if (value == null) { value = (String)option.getDefaultValue(); }
				
				// This is a substring test, so any current value whose ID text contains libName is
				// left alone.
				if (!value.contains(libName)) {
					// Try to select the same value
					String[] apps = option.getApplicableValues();
					for (int j = 0; j < apps.length; j++) {
						String id = option.getEnumeratedId(apps[j]);
						// Picks the first enumerated ID containing libName. It is written through
						// ManagedBuildManager.setOption rather than on the option directly.
						if (id.contains(libName)) {
							// This is presumed to be the same lib name
							Activator.getDefault().trace(String.format("cfg=%s, opt=%s, value=%s Lib=%s", cfg.getName(), option.getName(), id, libName));
							ManagedBuildManager.setOption(cfg, tools[i], option, id);
							break;
						}
					}
				}
			}
		}
	}
		
	/**
	 * Returns null for holder types not listed, and callers check for that. The ResourceInfo test
	 * runs separately and overrides the earlier result if it also matches.
	 */
	private IConfiguration getConfiguration(IBuildObject obj) {
		IConfiguration cfg = null;
		
		if (obj instanceof IConfiguration) {
			cfg = (IConfiguration)obj;
		} else
			if (obj instanceof IResourceConfiguration) {
				cfg = ((IResourceConfiguration)obj).getParent();
			}
		
		if (obj instanceof ResourceInfo) {
			cfg = ((ResourceInfo)obj).getParent();
		}
		
		
		return cfg;
	}
	
	private String getProjectName(IBuildObject holder) {
		IProject proj = getProject(holder);
		if (proj != null) {
			return proj.getName();
		}
		return null;		
	}
	
	/**
	 * Uses the String overload of getExtraType, so the linker "hdrlib" remapping does not happen
	 * here. Every recognised type marks the configuration for rebuild. An exception is reported,
	 * but the result stays true.
	 */
	private boolean handleApply(IBuildObject holder, ITool tool, IOption option, String extraArg) {
		IConfiguration config = getConfiguration(holder);
		int type = getExtraType(extraArg);
		boolean handled = true;
		try {
			switch (type) {
			case T_ARCHITECTURE:			
				// The architecture option is looked up on the tool by ID suffix rather than taken
				// from the option argument.
				setThumbFlag(config, tool, findArchOption(tool));
				if (config != null) {
					config.setRebuildState(true);
				}
				break;
			case T_MANAGE:
				// A linker script name is only checked or regenerated when management is being
				// switched on.
				if (option.getBooleanValue()) {
					setLinkerScript(config, tool, findLinkerScriptOption(tool));
					
					if (config != null)
						config.setRebuildState(true);
				}
				break;
			case T_HEADER:
				configureHeaders(holder, tool, option);
				if (config != null) {
					config.setRebuildState(true);
				}
				break;
			case T_LIBRARIES:
				fixupHeaders(holder, tool, option);		
				if (config != null) {
					config.setRebuildState(true);
				}
				break;

			// These types need no value changes; a change to them only forces a rebuild.
			case T_SCRIPT:
			case T_LINK_TO_RAM:
			case T_SCRIPTDIR:
				if (config != null) {
					config.setRebuildState(true);
				}
				break;
			default:
				handled = false;
				break;
			}
		} catch (Exception e) {
			Activator.getDefault().reportException(e);
		}
		
		return handled;
	}
	
	private boolean handleClose(IBuildObject holder, ITool tool, IOption option, String extraArg) {
		return true;
	}
	
	/**
	 * Load events are reported as not handled.
	 */
	private boolean handleLoad(IBuildObject holder, ITool tool, IOption option, String extraArg) {
		return false;
	}
	
	/**
	 * Always reports the event as handled, because fixupOption absorbs any build errors.
	 */
	private boolean handleOpen(IBuildObject holder, ITool tool, IOption option, String extraArg) {
		int type = getExtraType(extraArg);
		
		fixupOption(holder, tool, option, type);
		
		return true;
	}
	
	/**
	 * Only touches defaults when a target configuration exists for the project. A BuildException
	 * leaves handled at whatever value it had before the call that failed.
	 */
	private boolean handleSetDefault(IBuildObject holder, ITool tool, IOption option, String extraArg) {
		boolean handled = false;
		int type = getExtraType(extraArg);
		
		if (TargetConfig.findTargetConfig(getProjectName(holder)) != null) {
			// Only update defaults to align with Target Config
			try {
				switch (type) {
				case T_MANAGE:
					// This case sets the value but still reports the event as not handled;
					// T_LINK_TO_RAM below does the same.
					option.setValue(true);
					break;
				case T_SCRIPT:
					// The script name is derived only for configuration holders. For other holders
					// the event is still marked handled, without any value being set.
					if (holder instanceof IConfiguration) {
						option.setValue(CreateLinkerScript2.buildScriptName(getProject(holder), 
								((IConfiguration)holder).getName()));
					}
					handled = true;
					break;
				case T_THUMB:
					// Turns thumb on only when the tool's architecture is thumb-only and the
					// option is boolean; otherwise the default is left alone.
					if (isThumbOnly(findArchOption(tool)) && (option.getValueType() == IOption.BOOLEAN))
						option.setValue(true);
					
					handled = true;
					break;
				case T_LINK_TO_RAM:
					option.setValue(false);
					break;
				case T_SCRIPTDIR:
					handled = true;
					break;
				default:
					break;
				}
			} catch (BuildException e) {
				// Ignore
			}
		}
		
		return handled;
	}
	
	
	/**
	 * super.handleValue runs first, and its result is replaced for each of the five listed events.
	 * Unlisted events return the superclass result. Non-tool holders are reported and return false
	 * after the superclass has already run.
	 */
	public boolean handleValue(IBuildObject holder, IHoldsOptions options, IOption option, String extraArg, int event)
    {
     	boolean result = super.handleValue(holder, options, option, extraArg, event);
     	
     		if (!(options instanceof ITool)) {
     			Activator.getDefault().reportError(ERR_NOT_TOOL);
     			return false;
     		}
     		ITool tool = (ITool)options;     		

     		switch (event) {
				case EVENT_OPEN:
					printInfo("EVENT_OPEN", holder, tool, option, extraArg);
					result = handleOpen(holder, tool, option, extraArg);
					break;
				case EVENT_CLOSE:
					printInfo("EVENT_CLOSE", holder, tool, option, extraArg);
					result = handleClose(holder, tool, option, extraArg);
					break;
				case EVENT_SETDEFAULT:
					printInfo("EVENT_SETDEFAULT", holder, tool, option, extraArg);
					result = handleSetDefault(holder, tool, option, extraArg);
					break;
				case EVENT_APPLY:
					printInfo("EVENT_APPLY", holder, tool, option, extraArg);
					result = handleApply(holder, tool, option, extraArg);
					break;
				case EVENT_LOAD:
					printInfo("EVENT_LOAD", holder, tool, option, extraArg);
					result = handleLoad(holder, tool, option, extraArg);
					break;
				default:
					printInfo("default", holder, tool, option, extraArg);
					break;
			}
    	
    	return result;
    }
	

	public boolean isDefaultValue(IBuildObject holder, IHoldsOptions options, IOption option, String extraArg) {
		return super.isDefaultValue(holder, options, option, extraArg);
	}
	
	/**
	 * Translates a display name into its enumerated ID, ignoring case. Returns null when no name
	 * matches, and skips any entry whose ID lookup throws.
	 */
	public String getEnumId(IOption option, String value) {
		String[] apps = option.getApplicableValues();
		for (int i = 0; i < apps.length; i++) {
			try {
				if (apps[i].equalsIgnoreCase(value)) {
					return option.getEnumeratedId(apps[i]);
				}
			} catch (BuildException e) {
				// Ignore
			}
		}
		return null;
	}
	
	/**
	 * Decides which enumerated values are offered. Library and header entries must pass the
	 * linker-script include-name check, and architectures must be supported features of the
	 * product.
	 */
	public boolean isEnumValueAppropriate(IBuildObject holder, IHoldsOptions options, IOption option, String extraArg, String value) {
		int type = getExtraType(extraArg);
		
		switch (type) {
		case T_LIBRARIES:
		case T_HEADER:
			return CreateLinkerScript2.checkIncludeName(value);
		case T_ARCHITECTURE:
			return ProductConfiguration.getUpgradeCheck().isFeatureSupported(value);
		default:
			return super.isEnumValueAppropriate(holder, options, option, extraArg, value);
		}
		
	}
	
	/**
	 * Does nothing without both a configuration and a tool. When both exist, the option must be
	 * non-null, because getStringValue is called on it directly.
	 */
	private void setLinkerScript(IConfiguration config, ITool tool, IOption option) throws BuildException {
		// Check to see if we need to regenerate name for any reason and write to persistent store

		if ((config != null) && (tool != null)) {
			String value = option.getStringValue();
			// Check the option is sensible
			LinkerScriptName linkerScriptName = new LinkerScriptName(value, getProjectName(config));
			// No need to call setValue() if the value hasn't actually changed.
			if (linkerScriptName.isModified()) {
				option.setValue(linkerScriptName.getName());
			}
		}
	}
	
	/**
	 * A thumb-only architecture forces thumb on. Otherwise the current boolean is kept. A missing
	 * thumb option, or one that is not boolean, is left alone.
	 */
	private void setThumbFlag(IConfiguration config, ITool tool, IOption arch) throws BuildException {
		if ((config != null) && (tool != null)) {
			// A null architecture option counts as not thumb-only.
			boolean thumbOnly = isThumbOnly(arch);
			boolean value = false;
			IOption thumb = findThumbOption(tool);
			if ((thumb != null) && (thumb.getValueType() == IOption.BOOLEAN)) {
				value = thumb.getBooleanValue();
			}
			
			// A thumb-only architecture forces true. Otherwise the current value is kept, so for
			// example an existing false stays false.
			value = (thumbOnly) ? true : value;
			if ((thumb != null) && (thumb.getValueType() == IOption.BOOLEAN)) {
				// Writes through the build manager even when the value is unchanged.
				ManagedBuildManager.setOption(config, tool, thumb, value);
			}
		}
	}
}
