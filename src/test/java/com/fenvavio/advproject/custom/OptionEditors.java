package com.fenvavio.advproject.custom;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IOptionApplicability;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.internal.core.BuildDefinitions;
import org.eclipse.cdt.managedbuilder.internal.core.Option;
import org.eclipse.cdt.managedbuilder.ui.properties.ICustomBuildOptionEditor;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * For the editor tests: does what the build-settings page does with an option that names a custom
 * field editor, found through the buildDefinitionsUI extension point (the page is no part of the stand-in CDT).
 */
public final class OptionEditors {

	private OptionEditors() {
	}

	/**
	 * Asks the option's applicability calculator whether it is visible; if so creates the editor of
	 * the buildDefinitionsUI contribution the option's fieldEditor names, inits it on the parent,
	 * loads it from a store holding the option value and writes its string value to the option on
	 * each VALUE change. Null when the option is hidden or init declines it.
	 */
	public static FieldEditor open(IConfiguration cfg, ITool tool, IOption option, Composite parent) throws Exception {
		IOptionApplicability applies = option.getApplicabilityCalculator();
		if (applies != null && !applies.isOptionVisible(cfg, tool, option)) {
			return null;
		}
		IConfigurationElement def = ((Option) option).getElement();
		String id = BuildDefinitions.attribute(def, "fieldEditor"); //$NON-NLS-1$
		IConfigurationElement contribution = Stream
				.of(Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.cdt.managedbuilder.ui.buildDefinitionsUI")) //$NON-NLS-1$
				.filter(e -> "fieldEditor".equals(e.getName()) && id.equals(e.getAttribute("id"))).findFirst().orElseThrow(); //$NON-NLS-1$ //$NON-NLS-2$
		FieldEditor editor = (FieldEditor) contribution.createExecutableExtension("class"); //$NON-NLS-1$
		if (!((ICustomBuildOptionEditor) editor).init(option, BuildDefinitions.attribute(def, "fieldEditorExtraArgument"), //$NON-NLS-1$
				option.getId(), parent)) {
			return null;
		}
		PreferenceStore store = new PreferenceStore();
		if (option.getValueType() == IOption.STRING) {
			store.setDefault(option.getId(), (String) option.getDefaultValue());
			store.setValue(option.getId(), option.getStringValue());
		}
		editor.setPreferenceStore(store);
		editor.load();
		editor.setPropertyChangeListener(event -> {
			if (FieldEditor.VALUE.equals(event.getProperty()) && editor instanceof StringFieldEditor) {
				ManagedBuildManager.setOption(cfg, tool, option, ((StringFieldEditor) editor).getStringValue());
			}
		});
		return editor;
	}

	/** The tool of the configuration made from the tool element with this id. */
	public static ITool tool(IConfiguration cfg, String baseId) {
		return Stream.of(cfg.getTools()).filter(t -> t.getBaseId().equals(baseId)).findFirst().orElseThrow();
	}

	/** The controls of the type under the parent, depth first. */
	public static <T extends Control> List<T> controls(Composite parent, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Control c : parent.getChildren()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			if (c instanceof Composite) {
				found.addAll(controls((Composite) c, type));
			}
		}
		return found;
	}
}
