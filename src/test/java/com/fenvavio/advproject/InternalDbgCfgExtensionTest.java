package com.fenvavio.advproject;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.spi.RegistryContributor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fenvavio.config.database.partssupport.AbstractDbgCfg;
import com.fenvavio.config.database.partssupport.AbstractDbgCfg.DebugConnection;
import com.fenvavio.utils.general.Utils;

class InternalDbgCfgExtensionTest {

	@BeforeAll
	static void boot() throws Exception {
		TestRuntime.boot();
	}

	/** Job 21: the configuration this plug-in contributes is read from the registry and matches any product version. */
	@Test
	void contributedConfigurationMatchesVersion() {
		List<AbstractDbgCfg> configurations = new ArrayList<>();
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor("com.fenvavio.ctrlcenter.dbgcfg")) { //$NON-NLS-1$
			configurations.add(new InternalDbgCfgExtension(element));
		}
		InternalDbgCfgExtension lpc1768 = (InternalDbgCfgExtension) configurations.get(0);
		assertEquals(List.of("NXP", "cm3", "LPC1768"), List.of(lpc1768.getVendor(), lpc1768.getProcessor(), lpc1768.getChip())); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(DebugConnection.SWD, lpc1768.getDebugConnection());
		assertFalse(lpc1768.isNull() || lpc1768.isGenericVendor());
		assertTrue(lpc1768.matchesVersion("v11.2.0_1234")); //$NON-NLS-1$
	}

	/**
	 * Job 21 rules: inclusive version bounds on the dotted part of a version, this plug-in's version for one without
	 * digits; the debug connection read ignoring case; the generic vendor and the empty configuration; the script
	 * looked for in the declaring bundle, then among the binaries; no required handler, no fix.
	 */
	@Test
	void versionsConnectionsKindsAndHref() throws Exception {
		Map<String, InternalDbgCfgExtension> byName = read("""
				<plugin>
				  <extension-point id="dbgcfg" name="dbgcfg"/>
				  <extension point="com.fenvavio.advproject.dbgcfg">
				    <configuration name="bounded" vendor=".*" version_min="1.0.0" version_max="2.0.0" debug_connection="JTAG,swd" href="icons/icon_48x48.png"/>
				    <configuration name="newer" vendor="NXP" version_min="1.0.1" debug_connection="JTAG" href="cfg/missing.xml"/>
				    <configuration name="usb" chip="LPC845" debug_connection="usb" requiredHandler="no.such.Handler"/>
				    <configuration multicoreConfig="shared"/>
				  </extension>
				</plugin>
				"""); //$NON-NLS-1$

		InternalDbgCfgExtension bounded = byName.get("bounded"); //$NON-NLS-1$
		for (String version : new String[] { "1.0.0", "2.0.0", "v2.0.0_4321", "1.5", "release" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			assertTrue(bounded.matchesVersion(version), version);
		}
		for (String version : new String[] { "2.0.1", "0.9.9", "v3" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			assertFalse(bounded.matchesVersion(version), version);
		}
		InternalDbgCfgExtension newer = byName.get("newer"); //$NON-NLS-1$
		assertFalse(newer.matchesVersion("release")); //$NON-NLS-1$
		assertTrue(newer.matchesVersion("99.0")); //$NON-NLS-1$

		assertEquals(DebugConnection.SWD_JTAG, bounded.getDebugConnection());
		assertEquals(DebugConnection.JTAG, newer.getDebugConnection());
		assertEquals(DebugConnection.SWD, byName.get("usb").getDebugConnection()); //$NON-NLS-1$

		assertTrue(bounded.isGenericVendor());
		assertFalse(newer.isGenericVendor() || newer.isNull() || byName.get("usb").isNull()); //$NON-NLS-1$
		assertTrue(byName.get(null).isNull());

		assertEquals(Activator.getDefault().getBundle().getEntry("icons/icon_48x48.png"), bounded.getHrefAsUrl()); //$NON-NLS-1$
		assertEquals(Utils.getBinariesHome().append("cfg/missing.xml").toFile().toURI().toURL(), newer.getHrefAsUrl()); //$NON-NLS-1$
		assertFalse(byName.get("usb").invokeRequiredHandler(null, new ArrayList<>())); //$NON-NLS-1$
	}

	/** Configurations contributed in this plug-in's name to a registry of their own, by name. */
	private static Map<String, InternalDbgCfgExtension> read(String pluginXml) {
		Object token = new Object();
		IExtensionRegistry registry = RegistryFactory.createRegistry(null, token, token);
		String id = Activator.getDefault().getPluginID();
		assertTrue(registry.addContribution(new ByteArrayInputStream(pluginXml.getBytes(StandardCharsets.UTF_8)),
				new RegistryContributor(id, id, null, null), false, id, null, token));
		Map<String, InternalDbgCfgExtension> byName = new HashMap<>();
		for (IConfigurationElement element : registry.getConfigurationElementsFor(id + ".dbgcfg")) { //$NON-NLS-1$
			InternalDbgCfgExtension configuration = new InternalDbgCfgExtension(element);
			byName.put(configuration.getName(), configuration);
		}
		registry.stop(token);
		return byName;
	}
}
