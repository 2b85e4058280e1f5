package com.fenvavio.advproject;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
		assertTrue(classes > 20, "classes named: " + classes);
		for (IExtensionPoint point : registry.getExtensionPoints("com.fenvavio.advproject")) {
			if (point.getUniqueIdentifier().startsWith("com.fenvavio")) {
				assertTrue(point.getExtensions().length > 0, point.getUniqueIdentifier());
			}
		}
	}

	private static int loadClasses(IConfigurationElement element) throws ClassNotFoundException {
		int count = 0;
		for (String name : element.getAttributeNames()) {
			String value = element.getAttribute(name);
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
