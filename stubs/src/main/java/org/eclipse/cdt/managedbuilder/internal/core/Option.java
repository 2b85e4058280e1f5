// Stands in for CDT, which no registry serves.
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IBuildObject;
import org.eclipse.cdt.managedbuilder.core.IHoldsOptions;
import org.eclipse.cdt.managedbuilder.core.IManagedOptionValueHandler;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IOptionApplicability;
import org.eclipse.core.runtime.IConfigurationElement;

/**
 * An option: a definition made from an option element, or the instance of a definition in a
 * tool, which holds the value.
 */
public class Option implements IOption {
	private static final Map<IConfigurationElement, Option> DEFINITIONS = new HashMap<>();
	/**
	 * Value type names missing from this list, such as includeFiles, macroFiles or tree, leave
	 * valueType at -1, so getValueType throws for them, whereas CDT accepts those types.
	 */
	private static final List<String> TYPES = List.of("boolean", "enumerated", "string", "stringList", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			"includePath", "definedSymbols", "libs", "userObjs", "libPaths", "libFiles"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
	private static final String ENUM = "enumeratedOptionValue"; //$NON-NLS-1$
	private static final String NAME = "name"; //$NON-NLS-1$
	private static final String COMMAND = "command"; //$NON-NLS-1$

	private final IConfigurationElement element;
	private final String id;
	private final Option superClass;
	private final IHoldsOptions holder;
	private int valueType;
	private Object defaultValue;
	private Object value;

	/** The definition of the option element. */
	static synchronized Option definition(IConfigurationElement e) {
		Option def = DEFINITIONS.get(e);
		if (def == null) {
			IConfigurationElement sup = BuildDefinitions.superOf(e);
			// Definitions are built with no holder, so getOptionHolder and getParent return null
			// for them, unlike CDT, where an option defined under a tool element has that tool as
			// its holder.
			def = new Option(e, e.getAttribute("id"), sup == null ? null : definition(sup), null); //$NON-NLS-1$
			DEFINITIONS.put(e, def);
		}
		return def;
	}

	/** A new instance of the definition in the holder. */
	Option(IHoldsOptions holder, Option definition) {
		this(definition.element, BuildDefinitions.newId(definition.id), definition, holder);
	}

	private Option(IConfigurationElement element, String id, Option superClass, IHoldsOptions holder) {
		this.element = element;
		this.id = id;
		this.superClass = superClass;
		this.holder = holder;
		valueType = TYPES.indexOf(BuildDefinitions.attribute(element, "valueType")); //$NON-NLS-1$
		defaultValue = readDefault();
	}

	private Object readDefault() {
		String text = BuildDefinitions.attribute(element, "defaultValue"); //$NON-NLS-1$
		switch (valueType) {
		case BOOLEAN:
			return Boolean.valueOf(text);
		case ENUMERATED:
			IConfigurationElement[] enums = BuildDefinitions.ownOrInherited(element, ENUM);
			for (IConfigurationElement e : enums) {
				if (text == null && Boolean.parseBoolean(e.getAttribute("isDefault"))) { //$NON-NLS-1$
					text = e.getAttribute("id"); //$NON-NLS-1$
				}
			}
			return text != null || enums.length == 0 ? text : enums[0].getAttribute("id"); //$NON-NLS-1$
		case STRING:
			return text;
		default:
			List<String> list = new ArrayList<>();
			for (IConfigurationElement e : BuildDefinitions.ownOrInherited(element, "listOptionValue")) { //$NON-NLS-1$
				list.add(e.getAttribute("value")); //$NON-NLS-1$
			}
			return list;
		}
	}

	/** The definition element this option comes from. */
	public IConfigurationElement getElement() {
		return element;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getBaseId() {
		return holder == null ? id : superClass.getId();
	}

	@Override
	public String getName() {
		return BuildDefinitions.attribute(element, NAME);
	}

	@Override
	public IHoldsOptions getOptionHolder() {
		return holder;
	}

	@Override
	public IBuildObject getParent() {
		return holder;
	}

	@Override
	public IOption getSuperClass() {
		return superClass;
	}

	/** Whether id is this option's id or that of one in its superclass chain. */
	boolean extendsId(String optionId) {
		return id.equals(optionId) || superClass != null && superClass.extendsId(optionId);
	}

	@Override
	public int getValueType() throws BuildException {
		if (valueType < 0) {
			throw new BuildException("Option " + id + " has an unknown value type"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return valueType;
	}

	@Override
	public void setValueType(int type) {
		valueType = type;
	}

	@Override
	public Object getValue() {
		return value != null ? value : getDefaultValue();
	}

	@Override
	public Object getDefaultValue() {
		if (defaultValue != null) {
			return defaultValue;
		}
		return valueType == BOOLEAN ? Boolean.FALSE : valueType <= STRING ? "" : new ArrayList<String>(); //$NON-NLS-1$
	}

	@Override
	public void setDefaultValue(Object value) {
		defaultValue = value;
	}

	@Override
	public void setValue(Object value) {
		this.value = value;
	}

	private void check(boolean typeFits) throws BuildException {
		if (!typeFits) {
			throw new BuildException("Option " + id + " does not have that value type"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	private boolean isString() {
		return valueType == STRING || valueType == ENUMERATED;
	}

	private boolean isList() {
		return valueType > STRING;
	}

	@Override
	public void setValue(boolean value) throws BuildException {
		check(valueType == BOOLEAN);
		this.value = value;
	}

	@Override
	public void setValue(String value) throws BuildException {
		check(isString());
		this.value = value;
	}

	@Override
	public void setValue(String[] value) throws BuildException {
		check(isList());
		this.value = new ArrayList<>(List.of(value));
	}

	@Override
	public boolean getBooleanValue() throws BuildException {
		check(valueType == BOOLEAN);
		return (Boolean) getValue();
	}

	@Override
	public String getStringValue() throws BuildException {
		check(isString());
		return (String) getValue();
	}

	@Override
	@SuppressWarnings("unchecked")
	public String[] getStringListValue() throws BuildException {
		check(isList());
		return ((List<String>) getValue()).toArray(new String[0]);
	}

	@Override
	public String getCommand() {
		return BuildDefinitions.attribute(element, COMMAND);
	}

	@Override
	public String[] getApplicableValues() {
		IConfigurationElement[] enums = BuildDefinitions.ownOrInherited(element, ENUM);
		String[] names = new String[enums.length];
		for (int i = 0; i < enums.length; i++) {
			names[i] = enums[i].getAttribute(NAME);
		}
		return names;
	}

	/** The enumerated value with this id or, failing that, this name; null when none. */
	private IConfigurationElement findEnum(String idOrName) throws BuildException {
		check(valueType == ENUMERATED);
		IConfigurationElement[] enums = BuildDefinitions.ownOrInherited(element, ENUM);
		for (String attribute : new String[] { "id", NAME }) { //$NON-NLS-1$
			for (IConfigurationElement e : enums) {
				if (e.getAttribute(attribute).equals(idOrName)) {
					return e;
				}
			}
		}
		return null;
	}

	@Override
	public String getEnumeratedId(String name) throws BuildException {
		IConfigurationElement e = findEnum(name);
		return e == null ? null : e.getAttribute("id"); //$NON-NLS-1$
	}

	@Override
	public String getEnumName(String id) throws BuildException {
		IConfigurationElement e = findEnum(id);
		return e == null ? null : e.getAttribute(NAME);
	}

	@Override
	public String getEnumCommand(String id) throws BuildException {
		IConfigurationElement e = findEnum(id);
		String command = e == null ? null : e.getAttribute(COMMAND);
		return command == null ? "" : command; //$NON-NLS-1$
	}

	@Override
	public String getValueHandlerExtraArgument() {
		return BuildDefinitions.attribute(element, "valueHandlerExtraArgument"); //$NON-NLS-1$
	}

	/** The handler named by valueHandler, or null. */
	public IManagedOptionValueHandler getValueHandler() {
		// This creates a new handler on every call and gives null when the element names none,
		// unlike CDT, which keeps the created handler and otherwise falls back to its default
		// value handler.
		return (IManagedOptionValueHandler) BuildDefinitions.create(element, "valueHandler"); //$NON-NLS-1$
	}

	@Override
	public IOptionApplicability getApplicabilityCalculator() {
		// A new calculator is created on every call here, while CDT keeps the instance it created.
		return (IOptionApplicability) BuildDefinitions.create(element, "applicabilityCalculator"); //$NON-NLS-1$
	}

	@Override
	public String toString() {
		return id;
	}
}
