/*
 * Builds the custom Build Steps property tab into a test shell and works it through ScreenDriver,
 * which answers the dialogs opened by the Edit buttons beside each step combo. A tab folder that
 * mimics CDT's Settings page shows that creating the tab removes the Build Steps entry. The pre-
 * and post-build steps written by the tab are read back from the default configuration of project
 * T4_steps, which boot creates once as a managed executable.
 */
package com.fenvavio.advproject.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvavio.advproject.TestRuntime;
import com.fenvavio.advproject.common.ScreenDriver;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.ui.newui.ICPropertyProvider;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CRTBuildStepsTabTest {

	private static IProject project;
	private static IConfiguration cfg;

	@BeforeAll
	static void boot() throws Exception {
		TestRuntime.boot();
		// The project must exist and be open before it is made a managed project.
		project = ResourcesPlugin.getWorkspace().getRoot().getProject("T4_steps");
		project.create(null);
		project.open(null);
		ManagedBuildManager.createManagedProject(project, "com.fenvavio.advproject.projecttype.exe", false);
		cfg = ManagedBuildManager.getBuildInfo(project).getDefaultConfiguration();
	}

	/** The tab on the Settings page of the project, beside CDT's own Build Steps tab; returns the folder. */
	private static TabFolder open(Shell shell) throws CoreException {
		// Two items named like CDT's tabs; after createControls the tests expect only "Tool
		// Settings" to remain.
		TabFolder folder = new TabFolder(shell, SWT.NONE);
		new TabItem(folder, SWT.NONE).setText("Tool Settings");
		new TabItem(folder, SWT.NONE).setText("Build Steps");
		// The first contribution to the cPropertyTab extension point is cast to CRTBuildStepsTab,
		// so the cast fails if another tab is listed first.
		IConfigurationElement tab = Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.cdt.ui.cPropertyTab")[0];
		((CRTBuildStepsTab) tab.createExecutableExtension("class")).createControls(new Composite(folder, SWT.NONE), new ICPropertyProvider() {
			@Override
			public boolean isForProject() {
				// A provider that is only in project mode and names T4_steps.
				return true;
			}

			@Override
			public IProject getProject() {
				return project;
			}
		});
		return folder;
	}

	/** The Edit button beside the combo. */
	private static Button edit(Combo combo) {
		// The first button in the combo's parent.
		return ScreenDriver.find(combo.getParent(), Button.class).get(0);
	}

	/** The text field of the open input dialog. */
	private static Text input(Shell dialog) {
		return ScreenDriver.find(dialog, Text.class).get(0);
	}

	/** Job 13: CDT's tab is replaced; a multi-line post-build step, confirmed, is written into the configuration. */
	@Test
	void multiLineStepIsWritten() throws CoreException {
		Shell shell = TestRuntime.shell();
		// Filled inside the nested dialog callbacks and checked only after the shell has been
		// disposed.
		List<String> effective = new ArrayList<>();
		try {
			TabFolder folder = open(shell);
			assertEquals(1, folder.getItemCount());
			assertEquals("Tool Settings", folder.getItem(0).getText());
			// The second combo holds the post-build step (the first, used below, holds the
			// pre-build step); the combo itself is disabled, so the step changes only through
			// Edit.
			Combo post = ScreenDriver.find(folder, Combo.class).get(1);
			assertFalse(post.isEnabled());
			// The answers are queued before the click opens the dialog; the inner answer reads the
			// confirmation's table. With "make a\nmake b\n# off\nmake c" the table lists only
			// "make a" and "make b", while the stored step keeps all four lines joined with " ; ".
			ScreenDriver.answer(0, dialog -> {
				input(dialog).setText("make a\nmake b\n# off\nmake c");
				ScreenDriver.answer(0, list -> {
					for (TableItem item : ScreenDriver.find(list, Table.class).get(0).getItems()) {
						effective.add(item.getText());
					}
				});
			});
			ScreenDriver.click(edit(post));
		} finally {
			shell.dispose();
		}
		assertEquals(List.of("make a", "make b"), effective);
		assertEquals("make a ; make b ; # off ; make c", cfg.getPostbuildStep());
	}

	/** Job 13 rules: the editor shows a step one command a line; Cancel on the confirmation goes back to editing, and Cancel there keeps the step. */
	@Test
	void cancelKeepsTheStep() throws CoreException {
		// Empty pieces between separators are dropped when the step is shown, so "a ; ; b;"
		// appears as "a\nb".
		cfg.setPrebuildStep("a ; ; b;");
		Shell shell = TestRuntime.shell();
		// One-element arrays let the dialog callbacks hand results back out.
		String[] shown = new String[1];
		boolean[] stillEditing = new boolean[1];
		try {
			Combo pre = ScreenDriver.find(open(shell), Combo.class).get(0);
			ScreenDriver.answer(1, dialog -> {
				shown[0] = input(dialog).getText();
				input(dialog).setText("x");
				// Pressing button 0 of the input dialog opens the confirmation, which is answered
				// with button 1; the dialog is still open and still holds "x" afterwards.
				ScreenDriver.answer(1, null);
				ScreenDriver.press(dialog, 0);
				stillEditing[0] = !dialog.isDisposed() && "x".equals(input(dialog).getText());
			});
			ScreenDriver.click(edit(pre));
			// After the input dialog is closed with its button 1, the combo and the configuration
			// keep the original text exactly.
			assertEquals("a ; ; b;", pre.getText());
		} finally {
			shell.dispose();
		}
		assertEquals("a\nb", shown[0]);
		assertTrue(stillEditing[0]);
		assertEquals("a ; ; b;", cfg.getPrebuildStep());
	}
}
