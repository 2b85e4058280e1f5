package com.fenvavio.advproject;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.core.resources.IProject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fenvavio.config.ChangeChipUtils.ChangeChipStatus;
import com.fenvavio.config.database.ChipVendor;
import com.fenvavio.config.database.partssupport.AbstractDbgCfg;
import com.fenvavio.config.database.partssupport.AbstractLinkerScriptHandler;
import com.fenvavio.config.database.partssupport.PartSupportConfiguration;

import start.Start;

class ChipVendorDatabaseTest {

	private static ChipVendorDatabase db;

	@BeforeAll
	static void boot() throws Exception {
		TestRuntime.boot();
		db = (ChipVendorDatabase) PartSupportConfiguration.getInstance().getChipVendorDatabases().get(0);
	}

	/**
	 * Job 20: the database the registry contributes lists the shipped parts, the linker-script handlers and the debug
	 * configuration, keeps a board id in a project and tells the new part's cores on a chip change.
	 */
	@Test
	void partsHandlersConfigurationsBoardAndChipChange() throws Exception {
		assertEquals(Set.of("LPC1768", "LPC845", "LPC55S69"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				db.getChipVendors().stream().map(ChipVendor::getChip).collect(Collectors.toSet()));
		assertEquals(List.of(".*", ".*", "NXP", "NXP", "NXP", "NXP"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
				db.getLinkerScripts().stream().map(AbstractLinkerScriptHandler::getVendor).toList());
		List<AbstractDbgCfg> configurations = db.getConfigurations();
		assertEquals(1, configurations.size());
		assertEquals("LPC1768 (SWD)", ((InternalDbgCfgExtension) configurations.get(0)).getName()); //$NON-NLS-1$

		IProject project = Start.createProject("CvdBoard", "LPC845", false); //$NON-NLS-1$ //$NON-NLS-2$
		ChipVendor lpc845 = db.findChipVendor(null, "LPC845"); //$NON-NLS-1$
		lpc845.save(project, null, Map.of("boardId", "BOARD-845"), null); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(Map.of("boardId", "BOARD-845"), lpc845.load(project)); //$NON-NLS-1$ //$NON-NLS-2$

		ChangeChipStatus status = db.changeChipInProject(project, lpc845, db.findChipVendor("NXP", "LPC1768"), Map.of(), null); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(status.isOK());
		assertEquals(Map.of("cm3", "cm3"), status.getNewCores()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** Job 20 rules: the handler for a part is its own entry before the generic one, by nature and vendor; none for other part support. */
	@Test
	void handlerLookupPrefersThePart() {
		assertEquals("0x2FC", AbstractLinkerScriptHandler.findEntry("NXP", "cm3", "LPC1768", null, 0, true).getCrpAddress()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		AbstractLinkerScriptHandler cpp = AbstractLinkerScriptHandler.findEntry("NXP", "cm0plus", "lpc845", null, 1, true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals("linker/generic_cpp.ld", cpp.getScriptName()); //$NON-NLS-1$
		assertEquals("0x2FC", cpp.getCrpAddress()); //$NON-NLS-1$
		assertNull(AbstractLinkerScriptHandler.findEntry("Other", "cm3", "LPC1768", null, 0, true).getCrpAddress()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertNull(AbstractLinkerScriptHandler.findEntry("NXP", "cm3", "LPC1768", null, 0, false)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * Job 20 rules: a missing part is not found; loading adds no storage; an empty board id keeps the stored one;
	 * cleaning forgets it; a project of other part support is not matched or claimed; a change with new properties
	 * gives the bare status.
	 */
	@Test
	void missingPartStorageAndOwnership() throws Exception {
		PartSupportConfiguration parts = PartSupportConfiguration.getInstance();
		assertNull(parts.findChipVendor(null, "LPC9999", null)); //$NON-NLS-1$
		assertNull(parts.findChipVendor("Other", "LPC845", null)); //$NON-NLS-1$ //$NON-NLS-2$
		ChipVendor lpc845 = parts.findChipVendor("nxp", "lpc845", null); //$NON-NLS-1$ //$NON-NLS-2$
		assertSame(db, lpc845.getDb());

		IProject project = Start.createProject("CvdStorage", "LPC845", false); //$NON-NLS-1$ //$NON-NLS-2$
		String pluginId = Activator.getDefault().getPluginID();
		db.cleanStorage(project, null);
		assertEquals(Map.of(), db.load(project, lpc845));
		assertNull(CoreModel.getDefault().getProjectDescription(project, false).getStorage(pluginId, false));
		db.save(project, null, lpc845, Map.of("boardId", "B1"), null); //$NON-NLS-1$ //$NON-NLS-2$
		Map<String, String> empty = new HashMap<>();
		empty.put("boardId", ""); //$NON-NLS-1$ //$NON-NLS-2$
		db.save(project, null, lpc845, empty, null);
		assertEquals("B1", db.getEntry(project, "boardId")); //$NON-NLS-1$ //$NON-NLS-2$
		db.cleanStorage(project, null);
		assertNull(db.getEntry(project, "boardId")); //$NON-NLS-1$

		assertTrue(db.matchPart(project, lpc845));
		assertEquals(ChipVendorDatabase.class, db.getProjectClass(project));
		ICProjectDescription description = CoreModel.getDefault().getProjectDescription(project, true);
		description.getStorage("com.nxp.mcuxpresso.core.datamodels", true); //$NON-NLS-1$
		description.getStorage(pluginId, true).setAttribute("sdkName", "SDK_2.x_LPC845"); //$NON-NLS-1$ //$NON-NLS-2$
		CoreModel.getDefault().setProjectDescription(project, description);
		assertEquals(false, db.matchPart(project, lpc845));
		assertNull(db.getProjectClass(project));

		ChangeChipStatus bare = db.changeChipInProject(project, lpc845, lpc845, Map.of(), Map.of());
		assertTrue(bare.isOK());
		assertEquals(Map.of(), bare.getNewCores());
	}

	/** Job 20 rules: a fallback directory file that cannot be built leaves the alternate file's parts; a link resolves in the data directory once. */
	@Test
	void unbuiltFallbackAndDataDirectoryLinks() throws Exception {
		ChipVendorDatabase unbuilt = new ChipVendorDatabase() {
			@Override
			protected File buildTempDirectoryFile(File dir) throws IOException {
				throw new IOException(dir.getPath());
			}
		};
		assertEquals(3, unbuilt.getChipVendors().size());
		File link = db.getDataDirectory("parts/LPC845.xml"); //$NON-NLS-1$
		assertTrue(link.getPath().endsWith("parts/LPC845.xml"), link.getPath()); //$NON-NLS-1$
		assertEquals(link, db.getDataDirectory(link.getPath()));
	}
}
