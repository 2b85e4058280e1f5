/*
 * Both listener callbacks lead to check, which stops on the workspace preference, on the project's
 * ignore property, or when findFlag finds the flag in no configuration. The reported set, read and
 * changed only under its own lock, limits the report to one for each project until a check finds
 * the flag gone or the project is deleted. Otherwise the configuration names are logged, or ask is
 * queued on the display, where the user's choice either strips the flag through findFlag with
 * remove set or sets the ignore property.
 */
package com.fenvavio.advproject.custom.optionhandlers;

import com.fenvavio.advproject.Activator;
import com.fenvavio.advproject.preferences.IAdvprojectConstants;
import com.fenvavio.utils.general.Reporter;
import com.fenvavio.utils.general.Utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.cdt.core.settings.model.CProjectDescriptionEvent;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescriptionListener;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * Notices the -ffreestanding compiler flag in a managed project when its description is loaded or
 * applied, or before a build, and reports it once a session: headless in the log, otherwise in a
 * dialog (never waited for) where the user removes the flag or ignores it for the project. The
 * workspace preference dontShowFreestandingInfoInWorkspace turns the reports off.
 */
public class FreestandingCompilerFlagHandler implements ICProjectDescriptionListener, IResourceChangeListener {

	/**
	 * Matched only as a whole token, so other flags that start with it do not count.
	 */
	private static final String FLAG = "-ffreestanding"; //$NON-NLS-1$
	/**
	 * Button indexes in the dialog's label order: remove is 0 and the default, ignore is 1, and
	 * later is 2.
	 */
	private static final int REMOVE = 0;
	private static final int IGNORE = 1;

	/** Persistent project property set when the user chose to ignore the flag. */
	private static final QualifiedName IGNORED = new QualifiedName(Activator.getDefault().getPluginID(),
			"ignoreFreestandingFlag"); //$NON-NLS-1$

	/** Projects reported in this session while they keep the flag. */
	private final Set<IProject> reported = new HashSet<>();

	/**
	 * An event without a new description checks nothing.
	 */
	@Override
	public void handleEvent(CProjectDescriptionEvent event) {
		ICProjectDescription desc = event.getNewCProjectDescription();
		if (desc != null) {
			check(desc.getProject());
		}
	}

	@Override
	public void resourceChanged(IResourceChangeEvent event) {
		// A project about to be deleted leaves the set, so a project created later with the same
		// name can be reported again.
		if (event.getType() == IResourceChangeEvent.PRE_DELETE) {
			synchronized (reported) {
				reported.remove(event.getResource());
			}
		} else if (event.getSource() instanceof IProject) {
			check((IProject) event.getSource());
		} else if (event.getSource() instanceof IWorkspace) {
			for (IProject project : ((IWorkspace) event.getSource()).getRoot().getProjects()) {
				check(project);
			}
		}
	}

	private void check(IProject project) {
		if (project == null || !project.isAccessible()
				|| Activator.getDefault().getPreferenceStore().getBoolean(IAdvprojectConstants.P_DONT_SHOW_FREESTANDING_INFO)) {
			return;
		}
		try {
			// parseBoolean of an unset property gives false, and a failed read is only logged, so
			// in both cases the check goes on.
			if (Boolean.parseBoolean(project.getPersistentProperty(IGNORED))) {
				return;
			}
		} catch (CoreException e) {
			Reporter.log(e);
		}
		// Runs outside the lock; only the set update below is synchronized.
		Set<String> configs = findFlag(project, false);
		synchronized (reported) {
			// With no flag left, the project is forgotten, so adding the flag again later brings a
			// new report.
			if (configs.isEmpty()) {
				reported.remove(project);
				return;
			}
			// add returns false for a project already reported, which keeps it to one report a
			// session.
			if (!reported.add(project)) {
				return;
			}
		}
		// For example "Debug, Release", in configuration order.
		String names = String.join(", ", configs); //$NON-NLS-1$
		if (Utils.isCDTHeadless() || !PlatformUI.isWorkbenchRunning()) {
			Reporter.log(NLS.bind(Messages.FreestandingCompilerFlagHandler_logged, project.getName(), names));
		} else {
			// Queued without waiting, so the listener returns before the dialog appears.
			Display.getDefault().asyncExec(() -> ask(project, names));
		}
	}

	/**
	 * Returns the names of the configurations whose tools set the flag: as a token of a string
	 * option, or as the command of a boolean option that is on. With remove, drops the token or
	 * turns the option off, and saves the build settings.
	 */
	private static Set<String> findFlag(IProject project, boolean remove) {
		// Insertion order and one entry for each configuration, even when several of its options
		// carry the flag.
		Set<String> configs = new LinkedHashSet<>();
		IManagedBuildInfo info = ManagedBuildManager.getBuildInfo(project);
		if (info == null || info.getManagedProject() == null) {
			return configs;
		}
		for (IConfiguration config : info.getManagedProject().getConfigurations()) {
			for (ITool tool : config.getTools()) {
				for (IOption option : tool.getOptions()) {
					try {
						// Tokens are split on white space, so "-O2 -ffreestanding -g" matches and
						// is rewritten on removal as "-O2 -g", joined by single spaces.
						if (option.getValueType() == IOption.STRING && option.getStringValue() != null
								&& Arrays.asList(option.getStringValue().split("\\s+")).contains(FLAG)) { //$NON-NLS-1$
							configs.add(config.getName());
							if (remove) {
								ManagedBuildManager.setOption(config, tool, option, Arrays.stream(option.getStringValue().split("\\s+")) //$NON-NLS-1$
										.filter(token -> !FLAG.equals(token)).collect(Collectors.joining(" "))); //$NON-NLS-1$
							}
						} else if (option.getValueType() == IOption.BOOLEAN && FLAG.equals(option.getCommand())
								&& option.getBooleanValue()) {
							configs.add(config.getName());
							if (remove) {
								ManagedBuildManager.setOption(config, tool, option, false);
							}
						}
					} catch (Exception e) {
						Reporter.log(e);
					}
				}
			}
		}
		// Saved only when something was removed.
		if (remove && !configs.isEmpty()) {
			ManagedBuildManager.saveBuildInfo(project, true);
		}
		return configs;
	}

	private void ask(IProject project, String configs) {
		// The project may have been closed or deleted after the dialog was queued.
		if (!project.isAccessible()) {
			return;
		}
		// A one-element array, so that the anonymous dialog can store the check box it creates.
		Button[] dontShow = new Button[1];
		MessageDialog dialog = new MessageDialog(Display.getDefault().getActiveShell(),
				Messages.FreestandingCompilerFlagHandler_title, null,
				NLS.bind(Messages.FreestandingCompilerFlagHandler_message, project.getName(), configs),
				MessageDialog.WARNING, REMOVE, Messages.FreestandingCompilerFlagHandler_remove,
				Messages.FreestandingCompilerFlagHandler_ignore, Messages.FreestandingCompilerFlagHandler_later) {
			@Override
			protected Control createCustomArea(Composite parent) {
				dontShow[0] = new Button(parent, SWT.CHECK);
				dontShow[0].setText(Messages.FreestandingCompilerFlagHandler_dontShow);
				return dontShow[0];
			}

			@Override
			protected void createButtonsForButtonBar(Composite parent) {
				super.createButtonsForButtonBar(parent);
				getButton(REMOVE).setImage(Activator.getDefault().getImage(Activator.IMG_REM3));
				getButton(IGNORE).setImage(Activator.getDefault().getImage(Activator.IMG_REM2));
			}

			@Override
			protected void buttonPressed(int buttonId) {
				// The check box turns reports off for the whole workspace, whichever button is
				// pressed.
				if (dontShow[0].getSelection()) {
					Activator.getDefault().getPreferenceStore().setValue(IAdvprojectConstants.P_DONT_SHOW_FREESTANDING_INFO, true);
				}
				super.buttonPressed(buttonId);
			}
		};
		// Any other result, such as later, changes nothing; the project stays in reported, so it
		// is not asked about again this session.
		int choice = dialog.open();
		try {
			if (choice == REMOVE) {
				findFlag(project, true);
			} else if (choice == IGNORE) {
				// Persistent, so check skips this project in later sessions as well.
				project.setPersistentProperty(IGNORED, Boolean.TRUE.toString());
			}
		} catch (CoreException e) {
			Reporter.log(e);
		}
	}
}
