/*
 * Checks, in a booted Eclipse runtime, that the plug-in's bundle starts and registers its images,
 * that its plugin.xml names classes that load, and that its own extension points have
 * contributions. It also checks that the option editors named in the build definitions match those
 * contributed to buildDefinitionsUI. Two recursive helpers walk configuration element trees: one
 * collects fieldEditor ids and one loads the class names that match the package pattern.
 */
package com.fenvavio.advproject;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.cdt.managedbuilder.ui.properties.ICustomBuildOptionEditor;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

class ActivatorTest {

	@BeforeAll
	static void boot() throws Exception {
		TestRuntime.boot();
	}

	/** Job 1: the runtime starts the bundle, which publishes itself and its images. */
	@Test
	void bundleStartsWithItsImages() {
		assertEquals(Bundle.ACTIVE, Platform.getBundle("com.fenvavio.advproject").getState());
		assertNotNull(Activator.getDefault());
		assertNotNull(Activator.getDefault().getImageRegistry().getDescriptor(Activator.IMG_NXP_LOGO_48));
		assertNotNull(Activator.getDefault().getImageRegistry().getDescriptor(Activator.IMG_ADD));
	}

	/** plugin.xml: every class of this plug-in that it names loads, and each point it declares has contributions. */
	@Test
	void pluginXmlNamesLoadableClassesAndServedPoints() throws Exception {
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		int classes = 0;
		for (IExtension extension : registry.getExtensions("com.fenvavio.advproject")) {
			for (IConfigurationElement element : extension.getConfigurationElements()) {
				classes += loadClasses(element);
			}
		}
		// A count of 20 or fewer fails, so a walk that finds almost no class names does not pass.
		assertTrue(classes > 20, "classes named: " + classes);
		for (IExtensionPoint point : registry.getExtensionPoints("com.fenvavio.advproject")) {
			// Only points whose id starts with com.fenvavio must have contributions; other points
			// the bundle declares are not checked.
			if (point.getUniqueIdentifier().startsWith("com.fenvavio")) {
				assertTrue(point.getExtensions().length > 0, point.getUniqueIdentifier());
			}
		}
	}

	/** Job 8: Tool Settings creates the editor of each option that names one from buildDefinitionsUI. */
	@Test
	void optionEditorsComeFromTheirExtensionPoint() throws Exception {
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		Set<String> named = new HashSet<>();
		for (IConfigurationElement element : registry.getConfigurationElementsFor("org.eclipse.cdt.managedbuilder.core.buildDefinitions")) {
			fieldEditors(element, named);
		}
		Set<String> created = new HashSet<>();
		for (IConfigurationElement element : registry.getConfigurationElementsFor("org.eclipse.cdt.managedbuilder.ui.buildDefinitionsUI")) {
			// createExecutableExtension instantiates the class attribute, so a class that cannot
			// be made throws and fails the test.
			assertTrue(element.createExecutableExtension("class") instanceof ICustomBuildOptionEditor);
			created.add(element.getAttribute("id"));
		}
		assertEquals(5, named.size());
		// The two sets must be equal, so an editor named but not contributed, or contributed but
		// never named, fails.
		assertEquals(named, created);
	}

	/**
	 * Walks the element and all its descendants depth first; the set keeps an id named by several
	 * options only once.
	 */
	private static void fieldEditors(IConfigurationElement element, Set<String> ids) {
		if (element.getAttribute("fieldEditor") != null) {
			ids.add(element.getAttribute("fieldEditor"));
		}
		for (IConfigurationElement child : element.getChildren()) {
			fieldEditors(child, ids);
		}
	}

	private static int loadClasses(IConfigurationElement element) throws ClassNotFoundException {
		int count = 0;
		for (String name : element.getAttributeNames()) {
			String value = element.getAttribute(name);
			// Matches a dotted name under com.fenvavio with at least one segment in between and a
			// last segment starting upper case, e.g. com.fenvavio.utils.gui.SWTUtils;
			// all-lower-case option ids do not match.
			if (value.matches("com\\.fenvavio\\.[\\w.]*\\.[A-Z]\\w*")) {
				Class.forName(value);
				count++;
			}
		}
		for (IConfigurationElement child : element.getChildren()) {
			count += loadClasses(child);
		}
		return count;
	}
}
