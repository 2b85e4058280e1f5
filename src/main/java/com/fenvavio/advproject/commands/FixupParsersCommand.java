/*
 * Command handler that repairs each project in the active workbench selection. For every build
 * configuration it resets the error parser list and rebuilds the language settings providers from
 * the default provider ids, then writes the project description back once. The error parser ids
 * are read only once, in the constructor, from the build definitions extension registry: the
 * errorParsers attribute of the executable project type's configurations, split on semicolons.
 * execute then calls fixupErrorParsers for each selected IProject, and each call applies that same
 * stored array.
 */
package com.fenvavio.advproject.commands;

import com.fenvavio.utils.general.Reporter;

import java.util.Iterator;
import java.util.List;

import org.eclipse.cdt.core.language.settings.providers.ILanguageSettingsProvider;
import org.eclipse.cdt.core.language.settings.providers.ILanguageSettingsProvidersKeeper;
import org.eclipse.cdt.core.language.settings.providers.LanguageSettingsManager;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.handlers.HandlerUtil;

public class FixupParsersCommand extends AbstractHandler {

	/**
	 * Parser ids captured by setupErrorParserIds at construction and shared by every project this
	 * handler fixes.
	 */
	private String[] errorParsers;
	private static final String ERROR_PARSERS  = "errorParsers"; //$NON-NLS-1$

	private static final String EXTENSION_POINT_ID  = "org.eclipse.cdt.managedbuilder.core.buildDefinitions"; //$NON-NLS-1$
	private static final String PROJECT_TYPE_EXE  = "com.fenvavio.advproject.projecttype.exe"; //$NON-NLS-1$
	private static final String CONFIGURATION  = "configuration"; //$NON-NLS-1$
	private static final String ID  = "id"; //$NON-NLS-1$
	private static final String PROJECT_TYPE = "projectType"; //$NON-NLS-1$

	// ***************************************************************************
	// Public Methods
	// ***************************************************************************
	public FixupParsersCommand() {
		setupErrorParserIds();
	}

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {

		// Only structured selections are walked. Other selection kinds, and elements inside one
		// that are not projects, are ignored, and the handler returns null either way.
		ISelection selection = HandlerUtil.getActiveWorkbenchWindow(event).getActivePage().getSelection();
		if ((selection != null) && (selection instanceof IStructuredSelection)) {
			IStructuredSelection strucSelection = (IStructuredSelection) selection;
	      	  	@SuppressWarnings("unchecked")
			Iterator<Object> iterator = strucSelection.iterator();
			while (iterator.hasNext()) {
				Object element = iterator.next();
				if (element instanceof IProject) {
					fixupErrorParsers((IProject) element);
				}
			}
			return null;
		}
		return null;
	}

	private void fixupErrorParsers(IProject project) {
		// This description is edited in place below and only takes effect when it is passed back
		// to setProjectDescription after the loop.
		ICProjectDescription pDesc = CoreModel.getDefault().getProjectDescription(project);

		ICConfigurationDescription[] cfgDescs = null;

		cfgDescs =  (pDesc==null)?null:pDesc.getConfigurations();
		if (cfgDescs == null) {
			// If there is no description, nothing to restore from
			return;
		}
		try {
			for (ICConfigurationDescription srcCfgDesc : cfgDescs) {
				// Set up error parsers
				srcCfgDesc.getBuildSetting().setErrorParserIDs(errorParsers);

				// Now the LSP fix
				ICConfigurationDescription baseCfgDescription = srcCfgDesc;
				// Only configurations that keep language settings providers and declare default
				// provider ids are touched. For them a fresh provider list is created from those
				// ids and installed in place of the configured providers.
				if (baseCfgDescription instanceof ILanguageSettingsProvidersKeeper) {
					String[] defaultIds = ((ILanguageSettingsProvidersKeeper) baseCfgDescription).getDefaultLanguageSettingsProvidersIds();
					if (defaultIds != null) {
						List<ILanguageSettingsProvider> providers = ((ILanguageSettingsProvidersKeeper) baseCfgDescription).getLanguageSettingProviders();
						providers = LanguageSettingsManager.createLanguageSettingsProviders(defaultIds);
						if (baseCfgDescription instanceof ILanguageSettingsProvidersKeeper) {
							((ILanguageSettingsProvidersKeeper) baseCfgDescription).setDefaultLanguageSettingsProvidersIds(defaultIds);
							((ILanguageSettingsProvidersKeeper) baseCfgDescription).setLanguageSettingProviders(providers);
						}
					}
				}
			}
			// A single save after all configurations are edited. Any exception from the loop or
			// the save is logged and not rethrown, so the command still finishes for the other
			// selected projects.
			CoreModel.getDefault().setProjectDescription(project, pDesc);
		} catch (Exception e) {
			Reporter.log(e);
		}
	}

	private void setupErrorParserIds() {
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		IConfigurationElement[] extensions = registry.getConfigurationElementsFor(EXTENSION_POINT_ID);
		for (IConfigurationElement element : extensions) {
			// Matches the executable project type by id, ignoring case. Within it, the first child
			// configuration with an errorParsers attribute wins, but the break only leaves the
			// inner loop, so a later matching projectType element would replace the array.
			// Example: "a;b;c" becomes {"a","b","c"}.
			if (((element.getName().equalsIgnoreCase(PROJECT_TYPE)) && (element.getAttribute(ID).equalsIgnoreCase(PROJECT_TYPE_EXE)))) {
				// Take the error parsers of the first configuration that defines them
				IConfigurationElement[] kids = element.getChildren(CONFIGURATION);
				for (IConfigurationElement kid : kids) {
					String errorParsers = kid.getAttribute(ERROR_PARSERS);
					if (errorParsers != null) {
						this.errorParsers = errorParsers.split(";"); //$NON-NLS-1$
						break;
					}
				}
			}
		}
	}
}
