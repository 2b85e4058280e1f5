/*
 * Tests two command handlers that restore CDT configuration settings. One resets every
 * configuration's error parsers to the tool chain's list. The other does the same and also
 * replaces the language-settings providers with freshly made defaults. execute imitates the
 * workbench: proxies for window and page hand back the test's selection, which goes into an
 * EvaluationContext inside an ExecutionEvent. Each test first uses spoil to save a known wrong
 * state through CoreModel, runs a handler, then reads the saved descriptions to check the result.
 */
package com.fenvavio.advproject.commands;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvavio.advproject.TestRuntime;
import com.fenvavio.advproject.specs.MCUGCCBuiltinSpecsDetector;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.core.language.settings.providers.ILanguageSettingsProvider;
import org.eclipse.cdt.core.language.settings.providers.ILanguageSettingsProvidersKeeper;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.ISources;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import start.Start;

class FixupCommandsTest {

	/** The error parsers of the exe project type's configuration in plugin.xml. */
	private static final String[] PARSERS = { "org.eclipse.cdt.core.GCCErrorParser", "org.eclipse.cdt.core.GASErrorParser",
			"org.eclipse.cdt.core.GLDErrorParser", "org.eclipse.cdt.core.GmakeErrorParser", "org.eclipse.cdt.core.CWDLocator" };
	/**
	 * An id not in PARSERS, so restored parsers can be told apart from the state that spoil sets.
	 */
	private static final String[] BROKEN = { "com.example.NoParser" };

	@BeforeAll
	static void boot() throws Exception {
		TestRuntime.boot();
	}

	/** Runs the handler as the workbench does: the selection of the active window's page. */
	private static void execute(AbstractHandler handler, ISelection selection) throws Exception {
		// The page proxy answers only getSelection and the window proxy only getActivePage; every
		// other method on either returns null.
		IWorkbenchPage page = (IWorkbenchPage) Proxy.newProxyInstance(IWorkbenchPage.class.getClassLoader(),
				new Class<?>[] { IWorkbenchPage.class }, (p, m, a) -> "getSelection".equals(m.getName()) ? selection : null);
		IWorkbenchWindow window = (IWorkbenchWindow) Proxy.newProxyInstance(IWorkbenchWindow.class.getClassLoader(),
				new Class<?>[] { IWorkbenchWindow.class }, (p, m, a) -> "getActivePage".equals(m.getName()) ? page : null);
		// The selection is both the context's default variable and the current-selection variable,
		// and the window leads to it too, so the handler finds the same selection whichever of
		// these it reads.
		EvaluationContext context = new EvaluationContext(null, selection);
		context.addVariable(ISources.ACTIVE_WORKBENCH_WINDOW_NAME, window);
		context.addVariable(ISources.ACTIVE_CURRENT_SELECTION_NAME, selection);
		// The event has no command and no parameters; only its application context carries data.
		handler.execute(new ExecutionEvent(null, Map.of(), null, context));
	}

	/** Gives every configuration of the project wrong error parsers and no language-settings providers. */
	private static void spoil(IProject project) throws Exception {
		// A writable description (true) is needed for the setters, and the changes count only
		// after setProjectDescription saves them.
		ICProjectDescription des = CoreModel.getDefault().getProjectDescription(project, true);
		for (ICConfigurationDescription cfg : des.getConfigurations()) {
			cfg.getBuildSetting().setErrorParserIDs(BROKEN);
			((ILanguageSettingsProvidersKeeper) cfg).setLanguageSettingProviders(List.of());
		}
		CoreModel.getDefault().setProjectDescription(project, des);
	}

	private static ICConfigurationDescription[] configurations(IProject project) {
		// A read-only description (false), showing what has been saved.
		return CoreModel.getDefault().getProjectDescription(project, false).getConfigurations();
	}

	/** Job 16: the command gives a project's configurations the tool chain's error parsers again. */
	@Test
	void errorParsersAreReset() throws Exception {
		IProject project = Start.createProject("T5fixErr", "LPC845", false);
		spoil(project);
		execute(new FixupErrorParsersCommand(), new StructuredSelection(project));
		for (ICConfigurationDescription cfg : configurations(project)) {
			assertArrayEquals(PARSERS, cfg.getBuildSetting().getErrorParserIDs());
			// The error-parser command leaves providers alone, so the empty list set by spoil
			// stays empty.
			assertEquals(0, ((ILanguageSettingsProvidersKeeper) cfg).getLanguageSettingProviders().size());
		}
	}

	/** Job 17: the command resets error parsers and makes fresh default language-settings providers. */
	@Test
	void parsersAndProvidersAreReset() throws Exception {
		IProject project = Start.createProject("T5fixAll", "LPC845", true);
		// Kept from before spoil so the test can later check that providers are new instances.
		List<ILanguageSettingsProvider> old = ((ILanguageSettingsProvidersKeeper) configurations(project)[0]).getLanguageSettingProviders();
		spoil(project);
		execute(new FixupParsersCommand(), new StructuredSelection(project));
		for (ICConfigurationDescription cfg : configurations(project)) {
			ILanguageSettingsProvidersKeeper keeper = (ILanguageSettingsProvidersKeeper) cfg;
			assertArrayEquals(PARSERS, cfg.getBuildSetting().getErrorParserIDs());
			List<ILanguageSettingsProvider> providers = keeper.getLanguageSettingProviders();
			// Providers come back in the order of the default provider ids.
			assertArrayEquals(keeper.getDefaultLanguageSettingsProvidersIds(),
					providers.stream().map(ILanguageSettingsProvider::getId).toArray());
			// This requires at least three providers. The third must be the builtin specs
			// detector, and a new instance rather than the one the project had before.
			assertTrue(providers.get(2) instanceof MCUGCCBuiltinSpecsDetector);
			assertNotSame(old.get(2), providers.get(2));
		}
	}

	/** Rule, harmless mistakes: other selections, non-C projects and other objects are left alone. */
	@Test
	void otherSelectionsAreLeftAlone() throws Exception {
		IProject project = Start.createProject("T5fixNone", "LPC845", false);
		// A project without C nature.
		IProject plain = ResourcesPlugin.getWorkspace().getRoot().getProject("T5fixPlain");
		plain.create(null);
		plain.open(null);
		spoil(project);
		for (AbstractHandler handler : new AbstractHandler[] { new FixupErrorParsersCommand(), new FixupParsersCommand() }) {
			// A selection that is not empty but also not structured.
			execute(handler, (ISelection) () -> false);
			execute(handler, StructuredSelection.EMPTY);
			// A non-C project, a string and a file: none of them is a C project, so the wrong
			// parsers must survive every run.
			execute(handler, new StructuredSelection(new Object[] { plain, "T5fixNone", project.getFile(".project") }));
		}
		// Only the first configuration is checked.
		assertArrayEquals(BROKEN, configurations(project)[0].getBuildSetting().getErrorParserIDs());
		// a project among other objects is still fixed
		execute(new FixupParsersCommand(), new StructuredSelection(new Object[] { plain, project }));
		assertArrayEquals(PARSERS, configurations(project)[0].getBuildSetting().getErrorParserIDs());
	}
}
