/*
 * Exercises the MCU settings property page against new projects, with the SVD path read and
 * written through AbstractChipConfigurationDatabase. Each test opens the page in a fresh shell,
 * edits its first Text field, and runs OK, Apply or Restore Defaults. The shell is disposed in
 * finally, so no widgets are left behind for later tests.
 */
package com.fenvavio.advproject.properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvavio.advproject.TestRuntime;
import com.fenvavio.advproject.common.ScreenDriver;
import com.fenvavio.config.database.partssupport.AbstractChipConfigurationDatabase;

import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import start.Start;

class MCUSettingsPropertyPageTest {

	/**
	 * Workspace variables are unexpanded here, and the tests compare them literally, so the page
	 * must store ${workspace_loc} and ${ProjName} as typed.
	 */
	private static final String SVD = "${workspace_loc}/${ProjName}/svd/LPC845.xml";

	@BeforeAll
	static void boot() throws Exception {
		TestRuntime.boot();
	}

	/** The page on the project, shown in the shell. */
	private static MCUSettingsPropertyPage open(Shell shell, IProject project) {
		MCUSettingsPropertyPage page = new MCUSettingsPropertyPage();
		// The element is set before createControl because the page reads the project's stored path
		// while it builds its controls.
		page.setElement(project);
		page.createControl(shell);
		return page;
	}

	private static Text field(MCUSettingsPropertyPage page) {
		// Takes the first Text under the page control; the tests rely on the SVD path field being
		// that one.
		return ScreenDriver.find(page.getControl(), Text.class).get(0);
	}

	/** Job 11: an SVD path typed on the page is stored in the project as typed, variables kept. */
	@Test
	void typedPathIsStored() throws Exception {
		IProject project = Start.createProject("T4_svd", "LPC845", false);
		Shell shell = TestRuntime.shell();
		try {
			MCUSettingsPropertyPage page = open(shell, project);
			// A project with no stored path shows an empty string, not null.
			assertEquals("", field(page).getText());
			field(page).setText(SVD);
			assertTrue(page.performOk());
		} finally {
			shell.dispose();
		}
		// This check runs after the shell is gone, so performOk must already have written the
		// value.
		assertEquals(SVD, AbstractChipConfigurationDatabase.getSvdPathFromProject(project));
	}

	/** Job 11 rules: Restore Defaults shows the stored path again, and an emptied field removes it. */
	@Test
	void defaultsReloadAndEmptyClears() throws Exception {
		IProject project = Start.createProject("T4_svd2", "LPC845", false);
		AbstractChipConfigurationDatabase.setSvdPathInProject(project, SVD);
		Shell shell = TestRuntime.shell();
		try {
			MCUSettingsPropertyPage page = open(shell, project);
			assertEquals(SVD, field(page).getText());
			field(page).setText("/elsewhere/chip.xml");
			// Restore Defaults drops the unsaved edit and reloads the stored path rather than
			// clearing the field.
			page.performDefaults();
			assertEquals(SVD, field(page).getText());
			field(page).setText("");
			page.performApply();
			// Applying an empty field removes the setting, so the getter returns null rather than
			// "".
			assertNull(AbstractChipConfigurationDatabase.getSvdPathFromProject(project));
		} finally {
			shell.dispose();
		}
	}

	/** Job 11 rule: a library project gets no SVD field, only an information message. */
	@Test
	void libraryProjectHidesTheField() throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("T4_svdlib");
		project.create(null);
		project.open(null);
		// This is built with the library project type, which the page treats differently from an
		// MCU project.
		ManagedBuildManager.createManagedProject(project, "com.fenvavio.advproject.projecttype.lib", false);
		Shell shell = TestRuntime.shell();
		try {
			MCUSettingsPropertyPage page = open(shell, project);
			assertEquals(IMessageProvider.INFORMATION, page.getMessageType());
			assertEquals(Messages.MCUSettingsPropertyPage_1, page.getMessage());
			boolean shown = true;
			// Walks from the field up to, but not including, the page control; one hidden ancestor
			// makes shown false.
			for (Control c = field(page); c != page.getControl(); c = c.getParent()) {
				shown &= c.getVisible();
			}
			assertFalse(shown);
		} finally {
			shell.dispose();
		}
	}
}
