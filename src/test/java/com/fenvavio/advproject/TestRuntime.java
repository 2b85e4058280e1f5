package com.fenvavio.advproject;

import java.nio.file.Files;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.launch.Framework;

import start.Start;

/**
 * Boots the Eclipse runtime once for the test JVM (it starts this plug-in) and stops it at exit.
 */
public final class TestRuntime {

	private static Framework framework;

	private TestRuntime() {
	}

	/** Boots once; the calling (test) thread becomes the UI thread, as the IDE's main thread is. */
	public static synchronized void boot() throws Exception {
		if (framework == null) {
			Display.getDefault();
			framework = Start.boot(Files.createTempDirectory("advtest")); //$NON-NLS-1$
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				try {
					framework.stop();
					framework.waitForStop(10000);
				} catch (Exception e) {
					// the JVM is leaving
				}
			}));
		}
	}

	/** A shell on the test thread's display, for the screens. */
	public static Shell shell() {
		return new Shell(Display.getDefault());
	}
}
