package com.fenvavio.advproject.custom.optionhandlers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.fenvavio.advproject.Activator;
import com.fenvavio.advproject.TestRuntime;
import com.fenvavio.advproject.preferences.IAdvprojectConstants;

import start.Start;

class FreestandingCompilerFlagHandlerTest {

	private static final String OTHER_FLAGS = "com.fenvavio.advproject.gcc.option.misc.other"; //$NON-NLS-1$

	private final List<String> log = new CopyOnWriteArrayList<>();
	private final ILogListener listener = (status, plugin) -> log.add(status.getMessage());

	@BeforeAll
	static void boot() throws Exception {
		TestRuntime.boot();
	}

	@BeforeEach
	void listen() {
		Platform.addLogListener(listener);
	}

	@AfterEach
	void unlisten() {
		Platform.removeLogListener(listener);
		Activator.getDefault().getPreferenceStore().setToDefault(IAdvprojectConstants.P_DONT_SHOW_FREESTANDING_INFO);
	}

	private static IOption otherFlags(IProject project, String value) {
		IConfiguration config = ManagedBuildManager.getBuildInfo(project).getDefaultConfiguration();
		for (ITool tool : config.getTools()) {
			for (IOption option : tool.getOptions()) {
				if (OTHER_FLAGS.equals(option.getBaseId())) {
					return value == null ? option : ManagedBuildManager.setOption(config, tool, option, value);
				}
			}
		}
		throw new AssertionError(OTHER_FLAGS);
	}

	/** Builds the workspace and counts the reports of the project logged so far in this test. */
	private long reports(IProject project) throws Exception {
		ResourcesPlugin.getWorkspace().build(IncrementalProjectBuilder.FULL_BUILD, null);
		String report = "Project " + project.getName() + " compiles with -ffreestanding (configurations: Debug)."; //$NON-NLS-1$ //$NON-NLS-2$
		return log.stream().filter(report::equals).count();
	}

	/** Job 5: headless, a build reports the flag once in the log, and removing it drops just that token. */
	@Test
	void flagReportedOnceThenRemoved() throws Exception {
		IProject project = Start.createProject("FcfFound", "LPC845", false); //$NON-NLS-1$ //$NON-NLS-2$
		otherFlags(project, "-c -ffreestanding -fmessage-length=0"); //$NON-NLS-1$
		assertEquals(1, reports(project));
		assertEquals(1, reports(project));

		answer(project, "Remove flag", false); //$NON-NLS-1$
		assertEquals("-c -fmessage-length=0", otherFlags(project, null).getStringValue()); //$NON-NLS-1$
	}

	/**
	 * Job 5 rules: only the whole token counts; a flag that went and came back is reported again; "ignore" silences
	 * the project, and "do not report again" the workspace.
	 */
	@Test
	void tokenReportAgainIgnoreAndDontShow() throws Exception {
		IProject project = Start.createProject("FcfRules", "LPC845", false); //$NON-NLS-1$ //$NON-NLS-2$
		otherFlags(project, "-c -ffreestanding-like"); //$NON-NLS-1$
		assertEquals(0, reports(project));
		otherFlags(project, "-c -ffreestanding"); //$NON-NLS-1$
		assertEquals(1, reports(project));
		otherFlags(project, "-c"); //$NON-NLS-1$
		assertEquals(1, reports(project));
		otherFlags(project, "-ffreestanding -c"); //$NON-NLS-1$
		assertEquals(2, reports(project));

		answer(project, "Ignore for this project", false); //$NON-NLS-1$
		otherFlags(project, "-c"); //$NON-NLS-1$
		assertEquals(2, reports(project));
		otherFlags(project, "-ffreestanding"); //$NON-NLS-1$
		assertEquals(2, reports(project));
		assertEquals("-ffreestanding", otherFlags(project, null).getStringValue()); //$NON-NLS-1$

		IProject other = Start.createProject("FcfRulesOther", "LPC845", false); //$NON-NLS-1$ //$NON-NLS-2$
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		answer(other, "Not now", true); //$NON-NLS-1$
		assertTrue(store.getBoolean(IAdvprojectConstants.P_DONT_SHOW_FREESTANDING_INFO));
		otherFlags(other, "-ffreestanding"); //$NON-NLS-1$
		assertEquals(0, reports(other));
		assertEquals("-ffreestanding", otherFlags(other, null).getStringValue()); //$NON-NLS-1$
		otherFlags(other, "-c"); //$NON-NLS-1$
	}

	/** Opens the handler's question for the project and answers it as the user would. */
	private static void answer(IProject project, String choice, boolean dontShow) throws Exception {
		Display display = Display.getDefault();
		Runnable closeAll = () -> {
			for (Shell shell : display.getShells()) {
				if ("Freestanding compiler flag".equals(shell.getText())) { //$NON-NLS-1$
					shell.close();
				}
			}
		};
		display.asyncExec(() -> {
			for (Shell shell : display.getShells()) {
				if ("Freestanding compiler flag".equals(shell.getText())) { //$NON-NLS-1$
					press(shell, "Do not report this flag again in this workspace", dontShow); //$NON-NLS-1$
					press(shell, choice, true);
					return;
				}
			}
		});
		display.timerExec(10000, closeAll);
		Method ask = FreestandingCompilerFlagHandler.class.getDeclaredMethod("ask", IProject.class, String.class); //$NON-NLS-1$
		ask.setAccessible(true);
		ask.invoke(new FreestandingCompilerFlagHandler(), project, "Debug"); //$NON-NLS-1$
		display.timerExec(-1, closeAll);
	}

	/** Sets the button of that text (a check box, or one that closes the dialog) and tells its listeners. */
	private static boolean press(Composite parent, String text, boolean on) {
		for (Control control : parent.getChildren()) {
			if (control instanceof Button && text.equals(((Button) control).getText())) {
				((Button) control).setSelection(on);
				control.notifyListeners(SWT.Selection, new Event());
				return true;
			}
			if (control instanceof Composite && press((Composite) control, text, on)) {
				return true;
			}
		}
		return false;
	}
}
