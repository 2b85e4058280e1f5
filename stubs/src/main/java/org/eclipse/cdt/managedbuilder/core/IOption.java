// Stands in for CDT, which no registry serves.
package org.eclipse.cdt.managedbuilder.core;

/**
 * A build option of a tool: its type, default and value, enumerated values and handlers.
 */
public interface IOption extends IBuildObject {
	int BOOLEAN = 0;
	int ENUMERATED = 1;
	int STRING = 2;
	int PREPROCESSOR_SYMBOLS = 5;

	IHoldsOptions getOptionHolder();

	IBuildObject getParent();

	/** The option this one was made from or extends; null for one with none. */
	IOption getSuperClass();

	int getValueType() throws BuildException;

	void setValueType(int type);

	/** The value: Boolean, String (an enum id for ENUMERATED) or a list of strings; the default when unset. */
	Object getValue();

	Object getDefaultValue();

	void setDefaultValue(Object value);

	void setValue(Object value);

	void setValue(boolean value) throws BuildException;

	void setValue(String value) throws BuildException;

	void setValue(String[] value) throws BuildException;

	boolean getBooleanValue() throws BuildException;

	String getStringValue() throws BuildException;

	String[] getStringListValue() throws BuildException;

	String getCommand();

	/** The names of the enumerated values. */
	String[] getApplicableValues();

	/** The id of the enumerated value with this name (or id). */
	String getEnumeratedId(String name) throws BuildException;

	/** The name of the enumerated value with this id (or name). */
	String getEnumName(String id) throws BuildException;

	/** The command of the enumerated value with this id (or name). */
	String getEnumCommand(String id) throws BuildException;

	String getValueHandlerExtraArgument();

	IOptionApplicability getApplicabilityCalculator();
}
