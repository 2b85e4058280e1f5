/*
 * Registers default values for the plugin's preference store, which the store returns for any key
 * that has no user-set value. Only defaults are set here, so user values stay untouched.
 */
package com.fenvavio.advproject.preferences;

import com.fenvavio.advproject.Activator;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Class used to initialize default preference values.
 */
public class PreferenceInitializer extends AbstractPreferenceInitializer {

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer#initializeDefaultPreferences()
	 */
	@Override
	public void initializeDefaultPreferences() {
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		// A boolean default is held as the string "true", which is what ConfigPage and
		// SetProjectSettings read back with getString.
		store.setDefault(IAdvprojectConstants.P_CREATE_LINKER_SCRIPT, true);
		store.setDefault(IAdvprojectConstants.P_LIBRARY,
				"newlib_nohost"); //$NON-NLS-1$
		store.setDefault(IAdvprojectConstants.TEMP_ADD_PATHS, false);
		store.setDefault(IAdvprojectConstants.P_LINKSCRIPT_DIR,
				"linkscripts"); //$NON-NLS-1$
		store.setDefault(IAdvprojectConstants.P_ADD_CHIP_DESCRIPTIONS, false);
		// The template uses positional placeholders %1$s to %6$s, several of them repeated.
		// Whoever formats it must pass at least six arguments in that order, or String.format
		// throws.
		store.setDefault(IAdvprojectConstants.P_MULTICORE_SLAVE_TEMPLATE, 
				"arm-none-eabi-objcopy --target elf32-littlearm --verbose --strip-all --remove-section=.ARM.attributes --redefine-sym %3$s=%3$s%4$s --keep-symbol %3$s%4$s --redefine-sym _data=%5$s%4$s --keep-symbol %5$s%4$s --redefine-sym _edata=%6$s%4$s --keep-symbol %6$s%4$s --remove-section=\".bss*\" --remove-section=\".noinit*\" %2$s\"%1$s\" \"%1$s.o\" && mcux-fixelf \"%1$s.o\"");
		store.setDefault(IAdvprojectConstants.P_DEPENDENCIES_FIX, true);
		store.setDefault(IAdvprojectConstants.P_GENERATE_FREEMARKER_SCRIPTS, true);
		store.setDefault(IAdvprojectConstants.P_COMPARE_FREEMARKER_SCRIPTS, false);
		store.setDefault(IAdvprojectConstants.P_LIST_VAR_VALUES, false);
		store.setDefault(IAdvprojectConstants.P_UPDATE_ARTIFACT_MOD_TIME, true);
		store.setDefault(IAdvprojectConstants.P_ALLOW_MAKEFILE_MCU_SETTINGS, true);
		store.setDefault(IAdvprojectConstants.P_DONT_SHOW_FREESTANDING_INFO, false);
		
	}
}
