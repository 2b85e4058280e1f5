/*
 * Acts as the value handler for the managed-build options of this toolchain's tools, reacting to
 * open, set-default and apply events and filtering the enumerated values shown for FPU and SG
 * veneer placement. handleValue dispatches each event to a private handler, and the option's extra
 * argument, turned into a T_ code by getExtraType, selects what is done. Related options such as
 * architecture, thumb and script are found on the same tool through findOption, which reads the
 * suffix of the option id. A static listener, registered when the class loads, appends -gdwarf-4
 * once per project to the other-debugging flags, then schedules an info marker and a save of the
 * build info.
 */
package com.fenvavio.advproject.custom.optionhandlers;

import com.fenvavio.advproject.Activator;
import com.fenvavio.advproject.common.CommonProjectUtils;
import com.fenvavio.advproject.custom.OptionHandlerUtils;
import com.fenvavio.advproject.linker.CreateLinkerScript2;
import com.fenvavio.advproject.linker.LinkerScriptName;
import com.fenvavio.config.database.ConfigMemory;
import com.fenvavio.config.database.TargetConfig;
import com.fenvavio.config.database.TargetConfigDatabase;
import com.fenvavio.utils.general.Reporter;
import com.nxp.mcuxpresso.core.datamodels.interfaces.ISDKProjectHandler;
import com.nxp.mcuxpresso.core.models.cortex.CortexDatabase;
import com.nxp.mcuxpresso.core.models.cortex.ICortex;

import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.eclipse.cdt.core.settings.model.CProjectDescriptionEvent;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescriptionListener;
import org.eclipse.cdt.internal.core.settings.model.CProjectDescriptionManager;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IBuildObject;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IHoldsOptions;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.core.ManagedOptionValueHandler;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

/**
 * CDT calls handleValue and isEnumValueAppropriate with the extra argument from the option
 * definition, and getExtraType resolves that text against knownTypes.
 */
public class OptionHandler extends ManagedOptionValueHandler {

	/**
	 * Name of the memory region required for a fixed SG veneer placement
	 */
	public static final String MEM_VENEERTABLE_NAME = "SG_veneer_table";

	// names
	private static final String ERR_NOT_TOOL = "Internal: holder is not a tool";

	/**
	 * Value handler extra arguments
	 */
	private static final String EXTRA_ARCH = "arch";
	private static final String EXTRA_ARCHITECTURE = "architecture";
	private static final String EXTRA_CONFIG = "config";
	public static final String EXTRA_MANAGE = "manage";
	private static final String EXTRA_SCRIPT = "script";
	private static final String EXTRA_STORE = "store";
	private static final String EXTRA_THUMB = "thumb";
	private static final String EXTRA_THUMB_INTERWORK = "thumbinterwork";
	private static final String EXTRA_FPU = "fpu";

	private static final String EXTRA_SECURE = "securestate";
	private static final String EXTRA_INIMPLLIB = "inimplib";
	private static final String EXTRA_SGSTUB = "placement";
	private static final String EXTRA_NONSECURE_OBJECT = "nonsecureobject";
	
	private static final String EXTRA_STACKOFFSET = "stackOffset";
	private static final String EXTRA_OPTSPACE = "optspace";

	/**
	 * advanced actions
	 */
	private static final String EXTRA_LINK_TORAM = "toram";
	private static final String EXTRA_SCRIPTDIR = "scriptdir";

	/**
	 * Output SG library action
	 */
	private static final String EXTRA_OUTIMPLLIB = "sgstubenable";

	public final static String OPTION_HDRLIB = "hdrlib";
	/*
	 * Extra arguments - codes
	 */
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
	public static final int T_SCRIPTDIR = 13;
	public static final int T_SECURE = 14;
	public static final int T_NONSECURE_OBJECT = 15;
	public static final int T_SECURE_SGSTUBS = 16;
	public static final int T_SECURE_INIMPLLIB = 17;
	public static final int T_SECURE_OUTIMPLLIB = 18;

	public static final int T_UNKNOWN = -1;

	/**
	 * Pairs an extra-argument name with the T_ code it resolves to.
	 */
	private record TypeMap(String name, int id) {
		
	}

	/**
	 * Searched in order with a case-insensitive match, so the first entry wins. Both "arch" and
	 * "architecture" give T_ARCHITECTURE, and any name missing here gives T_UNKNOWN.
	 */
	private static final TypeMap knownTypes[] = {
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
			new TypeMap(EXTRA_SCRIPTDIR, T_SCRIPTDIR),
			new TypeMap(EXTRA_SECURE, T_SECURE),
			new TypeMap(EXTRA_NONSECURE_OBJECT, T_NONSECURE_OBJECT),
			new TypeMap(EXTRA_SGSTUB, T_SECURE_SGSTUBS), 
			new TypeMap(EXTRA_INIMPLLIB, T_SECURE_INIMPLLIB),
			new TypeMap(EXTRA_OUTIMPLLIB, T_SECURE_OUTIMPLLIB),
		};
	
	/**
	 * Type of the project marker that forceDwarf4 looks up and creates after it has appended
	 * -gdwarf-4.
	 */
	private static final String DWARF4_MARKER_TYPE = "com.fenvavio.advproject.dwarf4FlagInfo";

	/**
	 * Persistent project property that forceDwarf4 sets to "true" before rewriting any flags. A
	 * later load that finds "true" returns early, so the rewrite runs at most once per project
	 * while the property survives.
	 */
	private static final QualifiedName DWARF4_FLAG_ENFORCED = new QualifiedName(Activator.getDefault().getPluginID(),
			"dwarf4FlagEnforced");

	private static ICProjectDescriptionListener projectDescriptionListener = new ICProjectDescriptionListener() {
		@Override
		public void handleEvent(CProjectDescriptionEvent event) {
			// The listener is registered for several event types, but it only reacts to LOADED, so
			// the other events reach it and are ignored.
			if (CProjectDescriptionEvent.LOADED == event.getEventType()) {
				forceDwarf4(event.getNewCProjectDescription());
			}
		}
	};

	static {
		/*
		 * Enforce DWARF-4 debug info when a project description is loaded.
		 */
		CProjectDescriptionManager.getInstance().addCProjectDescriptionListener(projectDescriptionListener,
				CProjectDescriptionEvent.LOADED | CProjectDescriptionEvent.ABOUT_TO_APPLY
						| CProjectDescriptionEvent.APPLIED | CProjectDescriptionEvent.COPY_CREATED
						| CProjectDescriptionEvent.DATA_APPLIED);
	}

	public static IOption findArchOption(ITool tool) {
		return findOption(tool, T_ARCHITECTURE);
	}

	public static IOption findFPUOption(ITool tool) {
		return findOption(tool, T_FPU);
	}

	/**
	 * Matches on the suffix of each option id, not on its value handler extra argument. Example:
	 * id "p.linker.option.script.1234" gives suffix "script", which is T_SCRIPT. The first match
	 * is returned, or null when no option matches.
	 */
	public static IOption findOption(IHoldsOptions holder, int extraType) {
		IOption option = null;
		// Iterate through options and find the one with given type
		IOption[] options = holder.getOptions();
		for (IOption opt : options) {
			String id = opt.getId();
			// getExtraType(IOption) reads the extra argument instead, so the two lookups can
			// disagree for an option whose id suffix differs from its extra argument.
			String extraArgument = getBaseSuffix(id);
			int extra = OptionHandler.getExtraType(extraArgument);

			if (extra == extraType) {
				option = opt;
				break;
			}
		}

		return option;
	}

	public static IOption findScriptOption(ITool tool) {
		return findOption(tool, T_SCRIPT);
	}

	public static IOption findThumbOption(ITool tool) {
		return findOption(tool, T_THUMB);
	}

	/**
	 * @return the actual, i.e. either user or default, value
	 * @throws BuildException
	 */
	public static String getActualValue(IOption option) throws BuildException {
		// Falls back to the default when no value is set. For enumerated options the result is
		// normalised to the enum display name, matched case-insensitively against either the name
		// or the id; unmatched or null values are returned unchanged.
		String curValue = (String) option.getValue();

		if (curValue == null) {
			curValue = (String) option.getDefaultValue();
		}

		// A null curValue never matches, because equalsIgnoreCase(null) is false, so null is
		// returned.
		if (option.getValueType() == IOption.ENUMERATED) {
			final String[] enums = option.getApplicableValues();
			for (String enumValue : enums) {
				String enumId = option.getEnumeratedId(enumValue);

				if (enumValue.equalsIgnoreCase(curValue)) {
					curValue = enumValue;
					break;
				} else if (enumId.equalsIgnoreCase(curValue)) {
					curValue = option.getEnumName(enumId);
					break;
				}
			}
		}

		return curValue;
	}

	/**
	 * Returns the last segment of a dotted id; if that segment starts with a digit
	 * (numeric suffix), the segment before it is returned instead.
	 * 
	 * @param baseID
	 * @return
	 */
	public static String getBaseSuffix(String baseID) {
		// Examples: "a.b.c" gives "c", "a.b.5" gives "b", and "x.5" gives "x" because the second
		// lastIndexOf returns -1. An id without dots is returned whole. The id must not end in a
		// dot, since charAt(0) needs a non-empty segment.
		final int lastDot = baseID.lastIndexOf('.');
		String ext = baseID.substring(lastDot + 1);

		if (Character.isDigit(ext.charAt(0))) {
			final int extDot = baseID.lastIndexOf('.', lastDot - 1);
			ext = baseID.substring(extDot + 1, lastDot);
		}

		return ext;
	}

	public static int getExtraType(IOption option) {
		String extraArgument = option.getValueHandlerExtraArgument();
		return getExtraType(extraArgument);
	}

	/**
	 * A null extraArgument never matches, so it yields T_UNKNOWN.
	 */
	public static int getExtraType(String extraArgument) {
		for (TypeMap knownType : knownTypes) {
			if (knownType.name.equalsIgnoreCase(extraArgument)) {
				return knownType.id;
			}
		}

		return T_UNKNOWN;
	}

	/**
	 * Takes the actual architecture value (user or default) and hands it to CommonProjectUtils. A
	 * null option or a BuildException gives false.
	 */
	public static boolean isThumbOnly(IOption archOption) {
		if (archOption == null) {
			return false;
		}

		try {
			String arch = getActualValue(archOption);
			return CommonProjectUtils.isThumbOnly(arch);

		} catch (BuildException ex) {
			// should not
		}

		return false;
	}

	/**
	 * Looks up the core by its actual architecture name. An unknown core gives false, and any
	 * exception is logged and also gives false.
	 */
	public static boolean isVFPSupported(IOption archOption) {
		if (archOption == null) {
			return false;
		}

		try {

			final String arch = getActualValue(archOption);

			ICortex cortex = CortexDatabase.getInstance().getCortex(arch);
			if (cortex == null) {
				return false;
			}

			return cortex.hasFPU();

		} catch (Exception e) {
			Reporter.log(e);
		}
		return false;
	}
	
	/**
	 * Same lookup as isVFPSupported, but it reports TrustZone support instead of an FPU.
	 */
	public static boolean isSecureSupported(IOption archOption) {
		if (archOption == null) {
			return false;
		}

		try {

			final String arch = getActualValue(archOption);

			ICortex cortex = CortexDatabase.getInstance().getCortex(arch);
			if (cortex == null) {
				return false;
			}

			return cortex.hasTrustZone();

		} catch (Exception e) {
			Reporter.log(e);
		}
		return false;
	}
	

	/**
	 * Fixes the architecture option: ensures it has the enumerated type and that
	 * the thumb flag matches the selected architecture.
	 * 
	 * @param configuration IBuildObject
	 * @param holder        IHoldsOptions
	 * @param option        IOption
	 */
	private void fixupOption(IBuildObject configuration, IHoldsOptions holder, IOption option, int extraType) {
		// Only architecture options are fixed up. BuildExceptions are logged here, so opening the
		// dialog continues.
		try {

			if (extraType == T_ARCHITECTURE) {
				fixupThumb(configuration, holder, option);
			}

		} catch (BuildException e) {
			Reporter.log(e);
		}
	}

	/**
	 * A STRING-typed architecture option is converted to ENUMERATED with its name rewritten to an
	 * enum id, and the method returns without touching thumb. An option that is already enumerated
	 * gets the thumb flag synced instead.
	 */
	private void fixupThumb(IBuildObject configuration, IHoldsOptions holder, IOption option) throws BuildException {
		if (option.getValueType() == IOption.STRING) { // bad
			String curValue = (String) option.getValue();
			if (curValue == null) {
				curValue = (String) option.getDefaultValue();
			}

			// The type is switched before getApplicableValues is read, so the enum table is
			// consulted as for an enumerated option.
			option.setValueType(IOption.ENUMERATED);

			final String[] enums = option.getApplicableValues();
			// There is no break, so among case-insensitive duplicates the last one wins; if
			// nothing matches, the old name string stays as the value.
			for (String enumValue : enums) {
				if (enumValue.equalsIgnoreCase(curValue)) {
					String enumId = option.getEnumeratedId(enumValue);
					option.setValue(enumId);
					option.setDefaultValue(enumId);
				}
			}

			// The thumb flag is not synced on the conversion pass. It is synced on a later open,
			// once the option is enumerated.
			return;
		}

		if (option.getValueType() == IOption.ENUMERATED) {
			// If the holder is not a tool, tool stays null and setThumbFlag returns without any
			// change.
			IConfiguration config = OptionHandlerUtils.getConfiguration(configuration);

			ITool tool = null;
			if (holder instanceof ITool) {
				tool = (ITool) holder;
			}

			setThumbFlag(config, tool, option);
		}
	}

	/**
	 * Turns a display name into its enum id, matched case-insensitively. It returns null on no
	 * match, and a BuildException on one entry skips that entry only.
	 */
	public String getEnumId(IOption option, String value) {
		String optionId = null;
		final String[] enums = option.getApplicableValues();
		for (String enumValue : enums) {
			try {
				if (enumValue.equalsIgnoreCase(value)) {
					optionId = option.getEnumeratedId(enumValue);
					break;
				}
			}

			catch (BuildException e) {
			}
		}

		return optionId;
	}

	/**
	 * Returns null when the build object has no project.
	 */
	private String getProjectName(IBuildObject configuration) {
		IProject project = OptionHandlerUtils.getProject(configuration);
		if (project != null) {
			return project.getName();
		} else {
			return null;
		}
	}

	/**
	 * Returns true when the apply was handled here. T_SECURE and T_SECURE_SGSTUBS return false,
	 * and so do unknown types.
	 */
	private boolean handleApply(IBuildObject configuration, ITool tool, IOption option, String extraArgument) {
		boolean handled = true;
		IConfiguration config = OptionHandlerUtils.getConfiguration(configuration);
		int extraType = getExtraType(extraArgument);

		try {
			switch (extraType) {
				case T_MANAGE:
					// A false manage value changes nothing but still reports handled.
					boolean manage = option.getBooleanValue();
					if (manage) {
						IOption scriptOption = findScriptOption(tool);
						// findScriptOption finds the option by its id suffix, and setLinkerScript
						// reads it, so a managed tool needs a script option whenever config is
						// non-null.
						setLinkerScript(config, tool, scriptOption);
						if (null != config) {
							config.setRebuildState(true);
						}
					}
					break;
	
				case T_ARCHITECTURE:
					IOption archOption = findArchOption(tool);
					setThumbFlag(config, tool, archOption);
					if (null != config) {
						config.setRebuildState(true);
					}
					break;
	
				case T_SCRIPT:
				case T_LINK_TO_RAM:
				case T_SCRIPTDIR:
					if (null != config) {
						try {
							// Example: "  ..\ld\app.ld " is stored as "../ld/app.ld", with
							// whitespace trimmed and backslashes turned into slashes.
							if ((null != option) && (IOption.STRING == option.getValueType())) {
								String curVal = option.getStringValue();
								if (curVal != null) {
									// use forward slashes in paths
									option.setValue(curVal.trim().replace("\\", "/")); //$NON-NLS-1$
								}
							}
						} catch (BuildException e) {
							Reporter.log(e);
						}
						config.setRebuildState(true);
					}
					break;
				case T_SECURE:
					try {
						// Listeners on the project's SDK handler are fired so other views pick up
						// the new secure state. Errors are logged, and the event stays unhandled.
						ISDKProjectHandler handler = Platform.getAdapterManager().getAdapter(OptionHandlerUtils.getProject(configuration),
								ISDKProjectHandler.class);
						if (null != handler) {
							//now we need to update adv gui to reflect current option state
							handler.fireListeners();
						}
					} catch (Exception e) {
						Reporter.log(e);
					}
					handled = false;
					break;
				case T_SECURE_SGSTUBS:
					return false;
				default:
					handled = false;
					break;
				}
		} catch (Exception e) {
			// The current handled value is returned after an exception, so a failure in the first
			// cases still returns true.
			Activator.getDefault().reportException(e);
		}

		return handled;
	}

	/**
	 * Always reports handled and changes nothing.
	 */
	private boolean handleClose(IBuildObject configuration, ITool tool, IOption option, String extraArgument) {
		return true;
	}

	/**
	 * Never handles load, so the base behaviour applies.
	 */
	private boolean handleLoad(IBuildObject configuration, ITool tool, IOption option, String extraArgument) {
		return false;
	}

	/**
	 * Fixes up the option when the properties dialog is opened.
	 *
	 * @param configuration
	 * @param tool
	 * @param option
	 * @return
	 */
	private boolean handleOpen(IBuildObject configuration, ITool tool, IOption option, String extraArgument) {

		// Returns true for every option, even though only architecture options are changed.
		final int extraType = getExtraType(extraArgument);

		fixupOption(configuration, tool, option, extraType);

		return true;
	}

	/**
	 * Acts only when a TargetConfig is known for the project name. T_MANAGE and T_LINK_TO_RAM set
	 * their values but still return false. T_SCRIPT, T_SCRIPTDIR and T_THUMB return true.
	 */
	private boolean handleSetDefault(IBuildObject configuration, ITool tool, IOption option, String extraArgument) {
		boolean handled = false;

		final int extraType = getExtraType(extraArgument);
		String projectName = getProjectName(configuration);

		// projectName is null when the build object has no project; its lookup result decides
		// whether any default is applied.
		TargetConfig config = TargetConfig.findTargetConfig(projectName);
		if (null != config) { // only for a known target configuration
			try {
				switch (extraType) {
					case T_MANAGE: {
						/**
						 * Default value of this sub-option is enable
						 */
						option.setValue(true);
						break;
					}
					case T_LINK_TO_RAM:
						/**
						 * Default value of this sub-option is disable
						 */
						option.setValue(false);
						break;
	
					case T_SCRIPT:
						/**
						 * Default value depends on project name
						 *
						 */
						if (configuration instanceof IConfiguration) {
							// The script name is built from the project and the configuration
							// name. For a non-IConfiguration object the value is left alone, but
							// the event is still reported as handled.
							String script = CreateLinkerScript2.buildScriptName(
									OptionHandlerUtils.getProject(configuration),
									((IConfiguration) configuration).getName());
							option.setValue(script);
						}
	
						handled = true;
						break;
	
					case T_SCRIPTDIR:
						handled = true;
						break;
	
					case T_THUMB: {
						IOption archOption = findArchOption(tool);
						// Thumb is defaulted to true only for a thumb-only architecture on a
						// boolean option; otherwise its default is left to the base behaviour.
						if (isThumbOnly(archOption)) {
							if (option.getValueType() == IOption.BOOLEAN) {
								option.setValue(true);
							}
						}
	
						handled = true;
						break;
					}
					default:
						break;
				}
			} catch (BuildException ex) {
				// shall not happen
			}
		}

		return handled;
	}

	/**
	 * Dispatches value handler events to the matching handler methods.
	 */
	@Override
	public boolean handleValue(IBuildObject config, IHoldsOptions holder, IOption option, String extraArgument,
			int event) {
		/**
		 * 'holder' is the tool to which the current resource configuration
		 * belongs, 'config' is the current resource configuration
		 */

		boolean defaultReturn = super.handleValue(config, holder, option, extraArgument, event);

		// super.handleValue runs first so its result can be returned for events not listed below.
		// A holder that is not a tool is reported as an error and returns false.
		ITool tool = null;
		if (holder instanceof ITool) {
			tool = (ITool) holder;
		} else {
			Activator.getDefault().reportError(ERR_NOT_TOOL);
			return false;
		}

		switch (event) {
			case EVENT_OPEN:
				OptionHandlerUtils.printInfo("EVENT_OPEN", config, tool, option, extraArgument);
				return handleOpen(config, tool, option, extraArgument);
	
			case EVENT_CLOSE:
				OptionHandlerUtils.printInfo("EVENT_CLOSE", config, tool, option, extraArgument);
				return handleClose(config, tool, option, extraArgument);
	
			case EVENT_SETDEFAULT:
				OptionHandlerUtils.printInfo("EVENT_SETDEFAULT", config, tool, option, extraArgument);
				return handleSetDefault(config, tool, option, extraArgument);
	
			case EVENT_APPLY:
				OptionHandlerUtils.printInfo("EVENT_APPLY", config, tool, option, extraArgument);
				return handleApply(config, tool, option, extraArgument);
	
			case EVENT_LOAD:
				OptionHandlerUtils.printInfo("EVENT_LOAD", config, tool, option, extraArgument);
				return handleLoad(config, tool, option, extraArgument);
	
			default:
				OptionHandlerUtils.printInfo("default", config, tool, option, extraArgument);
				return defaultReturn;
		}
	}

	@Override
	public boolean isDefaultValue(IBuildObject configuration, IHoldsOptions holder, IOption option,
			String extraArgument) {
		return super.isDefaultValue(configuration, holder, option, extraArgument);
	}

	/**
	 * LinkerScriptName is built from the current value and the project name, and the option is
	 * written only when it reports a change. A null config or tool skips the step.
	 */
	private void setLinkerScript(IConfiguration config, ITool tool, IOption scriptOption) throws BuildException {
		if ((null == config) || (null == tool)) {
			return;
		}

		String value = scriptOption.getStringValue();
		LinkerScriptName lsn = new LinkerScriptName(value, getProjectName(config));

		if (lsn.isModified()) {
			scriptOption.setValue(lsn.getName());
		}
	}

	/**
	 * Returns early without a config or tool, because ManagedBuildManager.setOption needs both to
	 * store the value.
	 */
	private void setThumbFlag(IConfiguration config, ITool tool, IOption archOption) throws BuildException {
		if ((null == config) || (null == tool)) {
			return;
		}

		boolean thumbOnly = isThumbOnly(archOption);
		boolean currentThumb = false;

		IOption thumbOption = findThumbOption(tool);
		if (thumbOption != null && thumbOption.getValueType() == IOption.BOOLEAN) {
			currentThumb = thumbOption.getBooleanValue();
		}

		// set thumb to true if either currentValue was true or thumbOnly is set
		boolean value = false;
		// A thumb-only architecture forces true; otherwise the current value is kept. A missing or
		// non-boolean thumb option is left alone.
		if (thumbOnly) {
			value = true;
		} else {
			value = currentThumb;
		}

		if (thumbOption != null && thumbOption.getValueType() == IOption.BOOLEAN) {
			// The value is written even when unchanged. Example: a thumb-only architecture with
			// thumb currently false stores true.
			ManagedBuildManager.setOption(config, tool, thumbOption, value);
		}
	}
	
	/**
	 * Both special cases may decide on their own. Any other path falls through to super, as does
	 * an exception such as a missing architecture option or target config, which is logged.
	 */
	@Override
	public boolean isEnumValueAppropriate(IBuildObject configuration, IHoldsOptions holder, IOption option,
			String extraArgument, String enumValue) {
		
		int extraType = getExtraType(extraArgument);
		IOption architecture = findOption(holder, OptionHandler.T_ARCHITECTURE);
		
		try {
			switch (extraType) {
			case OptionHandler.T_FPU:
				// The stored value is an enum id, and getEnumName turns it into the name used as
				// the core database key.
				String processor = architecture.getEnumName(architecture.getStringValue());
				ICortex cortex = CortexDatabase.getInstance().getCortex(processor);
				if (cortex != null) {
					// Values the core rejects are still offered when they contain "None". Accepted
					// values, or an unknown core, go to super.
					if (!cortex.isFPUEnumValueAppropriate(enumValue)) {
						return enumValue.contains("None");
					}
				}
				break;
			case OptionHandler.T_SECURE_SGSTUBS:
				if(isSecure(holder)) {
					// Only ids ending in "fixed" need the SG_veneer_table region. Any other
					// placement is allowed while the state is secure.
					if(option.getEnumeratedId(enumValue).endsWith("fixed")) {
						/*
						 *  A fixed placement requires a "SG_veneer_table" memory region
						 *  in the target configuration.
						 */
						IProject project = OptionHandlerUtils.getProject(configuration);
						TargetConfig tc = TargetConfigDatabase.getDefault().findTargetConfig(project.getName());
						// The region is matched on either its alias or its name,
						// case-insensitively.
						for (ConfigMemory mem : tc.getInfolistDB().getConfigInfo().getConfigMemory()) {
							if (mem.getAlias().equalsIgnoreCase(MEM_VENEERTABLE_NAME)
							|| mem.getName().equalsIgnoreCase(MEM_VENEERTABLE_NAME)
							) {
								return true;
							}
						}
						
						Reporter.log(new Status(Status.WARNING, Activator.getDefault().getPluginID(), "No memory region '" + MEM_VENEERTABLE_NAME + "' has been found, SG placement at fixed location is not allowed."));
						return false;
					}
					
					return true;
				}
				break;
			default:
				break;
			}
		} catch (Exception e) {
			Reporter.log(e);
		}
		
		return super.isEnumValueAppropriate(configuration, holder, option, extraArgument, enumValue);
	}
	
	public static boolean isNonSecure(IHoldsOptions holder) {
		IOption option = findOption(holder, T_SECURE);
		
		if (null != option) {
			try {
				String value = option.getStringValue();
				
				if (null == value) {
					return false;
				}
				return value.toLowerCase().matches(".*non?secure");
			} catch (BuildException e) {
				Reporter.log(e);
			}
		}
		return false;
	}
	
	public static boolean isSecure(IHoldsOptions holder) {
		IOption option = findOption(holder, T_SECURE);
		
		if (null != option) {
			try {
				String value = option.getStringValue();
				
				if (null == value) {
					return false;
				}
				// A dot must come right before "secure", so "x.secure" is true and "x.nonsecure"
				// is false.
				return value.toLowerCase().matches(".*\\.secure");
			} catch (BuildException e) {
				Reporter.log(e);
			}
		}
		return false;
	}
	
	/**
	 * The raw stored value is read as an enum id, and the id must end in "fixed", in any case.
	 */
	public static boolean isSGStubFixed(IHoldsOptions holder) {
		IOption option = OptionHandler.findOption(holder, T_SECURE_SGSTUBS);
		
		if (null != option) {
			String enumId = (String) option.getValue();
			if (null != enumId) {
				return enumId.toLowerCase().endsWith("fixed");
			}
		}
		return false;
	}
	
	public static boolean isSGOutEnabled(IHoldsOptions holder) {
		IOption option = OptionHandler.findOption(holder, T_SECURE_OUTIMPLLIB);
		
		if (null != option) {
			// The option counts only while its applicability calculator enables it (checked with a
			// null configuration) and its boolean value is true.
			if(option.getApplicabilityCalculator().isOptionEnabled(null, holder, option)) {
				try {
					return option.getBooleanValue();
				} catch (BuildException e) {
					Reporter.log(e);
				}
			}
		}
		
		return false;
	}
	
	private static void forceDwarf4(ICProjectDescription projectDescription) {
		// Each step in the chain may yield null; then configs is null and the method logs and
		// returns.
		IConfiguration[] configs = Optional.ofNullable(projectDescription)
				.map(ICProjectDescription::getProject)
				.map(descriptionProject -> ManagedBuildManager.getBuildInfo(descriptionProject))
				.map(IManagedBuildInfo::getManagedProject)
				.map(IManagedProject::getConfigurations)
				.orElse(null);

		if (configs == null) {
			Reporter.log("No build configs found => DWARF-4 not enforced."); //$NON-NLS-1$
			return;
		}

		IProject project = projectDescription.getProject();

		if (!project.isAccessible()) {
			return;
		}

		try {

			// The property is set before any rewrite, so a project where nothing changes is still
			// marked done. If reading or writing it throws, the error is logged and the rewrite
			// still runs.
			if (Boolean.TRUE.toString().equals(project.getPersistentProperty(DWARF4_FLAG_ENFORCED))) {
				return;
			}
			project.setPersistentProperty(DWARF4_FLAG_ENFORCED, Boolean.TRUE.toString());
		} catch (CoreException e) {
			Reporter.log(e);
		}

		boolean forcedDwarf4 = false;
		for (IConfiguration config : configs) {
			for (ITool tool : config.getTools()) {
				// A tool whose enumerated debugging level ends in ".level.none" or ".debug.none"
				// is skipped entirely, so no DWARF flag is added where debug info is off.
				final boolean dbgInfoDisabled = Stream.of(tool.getOptions()).anyMatch(option -> {
					try {
						if (IOption.ENUMERATED == option.getValueType() && option.getId().contains(".option.debugging.level") && //$NON-NLS-1$
								(option.getStringValue().endsWith(".level.none") || //$NON-NLS-1$
										option.getStringValue().endsWith(".debug.none"))) { //$NON-NLS-1$
							return true;
						}
					} catch (BuildException e) {
					}
					return false;
				});

				if (dbgInfoDisabled) {
					continue;
				}

				for (IOption opt : tool.getOptions()) {
					try {
						if (IOption.STRING == opt.getValueType() && opt.getId().contains(".option.debugging.other.") && //$NON-NLS-1$
								canForceDwarf4(opt.getStringValue())) {
							// Example: "-g3" becomes "-g3 -gdwarf-4", and an empty value becomes
							// "-gdwarf-4" after trim. setOption stores the result in the
							// configuration.
							ManagedBuildManager.setOption(config, tool, opt,
									(String.valueOf(opt.getValue()) + " -gdwarf-4").trim()); //$NON-NLS-1$

							forcedDwarf4 = true;
						}
					} catch (BuildException e) {
						Reporter.log(e);
					}
				}
			}
		}

		// The first job adds the info marker only if none of this type is already on the project
		// itself. The second saves the build info so the changed flags persist. Each job checks
		// that the project is still accessible.
		if (forcedDwarf4) {
			new WorkspaceJob(NLS.bind(Messages.Dwarf4Enforcement_creatingMarker, project.getName())) {
				@Override
				public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
					if (!project.isAccessible()) {
						return Status.OK_STATUS;
					}

					try {
						IMarker[] markers = project.findMarkers(DWARF4_MARKER_TYPE, true, IResource.DEPTH_ZERO);
						if (markers == null || markers.length == 0) {
							// create marker
							Map<String, ? extends Object> markerAttrs = Map.of(IMarker.MESSAGE,
									NLS.bind(Messages.Dwarf4Enforcement_markerMessage, project.getName()),
									IMarker.PRIORITY, IMarker.PRIORITY_NORMAL,
									IMarker.SEVERITY, IMarker.SEVERITY_INFO,
									IMarker.LOCATION, Messages.Dwarf4Enforcement_otherDebuggingFlags,
									"org.eclipse.ui.views.markers.path", project.getName()); //$NON-NLS-1$
							project.createMarker(DWARF4_MARKER_TYPE, markerAttrs);

						}
					} catch (CoreException e) {
						Reporter.log(e);
					}
					return Status.OK_STATUS;
				}

			}.schedule();

			new WorkspaceJob(NLS.bind(Messages.Dwarf4Enforcement_creatingMarker, project.getName())) {
				@Override
				public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
					if (project.isAccessible()) {
						ManagedBuildManager.saveBuildInfo(project, true);
					}
					return Status.OK_STATUS;
				}

			}.schedule();
		}
	}

	/**
	 * Returns false when any DWARF or gdb flag is already there, such as "-gdwarf-5" or "-ggdb3",
	 * so an explicit user choice is not overridden.
	 */
	private static boolean canForceDwarf4(String optVal) {
		return !Stream.of("-gdwarf", "-ggdb") //$NON-NLS-1$ //$NON-NLS-2$
				.anyMatch(flag -> optVal.contains(flag));
	}
}
