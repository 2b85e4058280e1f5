package com.fenvavio.config.database.partssupport;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import com.fenvavio.config.database.ConfigInfo;

/**
 * The values a linker script is generated from, in two models: the build macros, text that
 * old-style templates take as {@code ${name}}, and the FreeMarker data model of the
 * {@code .ldt} templates. A build macro is in both (a boolean as a Boolean in the data model, any
 * other value as text); a FreeMarker macro only in the data model, as given. A null value removes
 * the name; a null name is ignored.
 */
public class LinkerBuildMacros {

	private final Properties buildMacros = new Properties();
	private final Map<String, Object> model = new HashMap<>();

	/**
	 * @param configInfo the part the macros are built for; its values are added by the caller
	 */
	public LinkerBuildMacros(ConfigInfo configInfo) {
	}

	public void addBuildMacro(String name, Object value) {
		put(name, value == null ? null : value.toString(), value instanceof Boolean ? value : value == null ? null : value.toString());
	}

	public void addBuildMacro(String name, boolean value) {
		put(name, Boolean.toString(value), Boolean.valueOf(value));
	}

	/** Adds the value, or the default when the value is null. */
	public void addBuildMacro(String name, String value, String defaultValue) {
		addBuildMacro(name, value != null ? value : defaultValue);
	}

	public void addFreemakerMacro(String name, Object value) {
		if (name == null) {
			return;
		}
		if (value == null) {
			model.remove(name);
		} else {
			model.put(name, value);
		}
	}

	private void put(String name, String text, Object modelValue) {
		if (name == null) {
			return;
		}
		if (text == null) {
			buildMacros.remove(name);
		} else {
			buildMacros.setProperty(name, text);
		}
		addFreemakerMacro(name, modelValue);
	}

	/** The build macro's text, or null. */
	public String getValue(String name) {
		return name == null ? null : buildMacros.getProperty(name);
	}

	/** The build macros (live). */
	public Properties getBuildMacroProperties() {
		return buildMacros;
	}

	/** The FreeMarker data model: a copy of the map of names to values. */
	public Object getFreemakerModel() {
		return new HashMap<>(model);
	}
}
