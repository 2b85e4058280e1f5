package com.fenvavio.advproject;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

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
}
