package com.fenvavio.config.info;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;

import com.fenvavio.config.database.ConfigMemory;
import com.fenvavio.config.database.partssupport.AbstractLinkerScriptHandler;
import com.fenvavio.utils.general.ProjectUtils;
import com.fenvavio.utils.general.Reporter;

/**
 * Helpers of multicore linking: project roles and the names of slave image sections.
 */
public class MulticoreUtils {

	private static final String SECTION_PREFIX = ".core_"; //$NON-NLS-1$

	private MulticoreUtils() {
	}

	/**
	 * Whether the project's default configuration builds a multicore master or a slave image, as
	 * the multicore info of its part's linker-script handler says.
	 */
	public static boolean isMulticoreProject(IProject project, IMulticoreInfo.MulticoreType type) {
		try {
			IManagedBuildInfo info = ManagedBuildManager.getBuildInfo(project);
			IConfiguration cfg = info == null ? null : info.getDefaultConfiguration();
			ITool linker = cfg == null ? null : ProjectUtils.getLinker(cfg, project);
			if (linker == null) {
				return false;
			}
			AbstractLinkerScriptHandler lse = AbstractLinkerScriptHandler.findEntry(project, linker.getNatureFilter());
			IMulticoreInfo mci = lse == null ? null : lse.getMulticoreInfo();
			if (mci == null) {
				return false;
			}
			mci.setTool(linker);
			String role = mci.getSlaveInfo();
			if (type == IMulticoreInfo.MulticoreType.MASTER) {
				return IMulticoreInfo.MASTER.equalsIgnoreCase(role);
			}
			return role != null && !role.isEmpty() && !IMulticoreInfo.MASTER.equalsIgnoreCase(role);
		} catch (Exception e) {
			Reporter.log(e);
			return false;
		}
	}

	/** The enabled slave whose image goes to the region (by name or alias), or null. */
	public static MulticoreSlavesInfo getSlaveInfo(ConfigMemory memory, MulticoreSlavesInfo[] slaves) {
		if (slaves == null) {
			return null;
		}
		for (MulticoreSlavesInfo slave : slaves) {
			if (slave.isEnabled() && (slave.getLinkSection().equals(memory.getName())
					|| slave.getLinkSection().equals(memory.getAlias()))) {
				return slave;
			}
		}
		return null;
	}

	/** The input section that holds the slave's code, e.g. {@code .core_M0SLAVE}. */
	public static String getSlaveTextSectionName(MulticoreSlavesInfo slave) {
		return SECTION_PREFIX + normalize(slave.getName());
	}

	/** The input section that holds the slave's initialised data, e.g. {@code .core_M0SLAVE_data}. */
	public static String getSlaveDataSectionNames(MulticoreSlavesInfo slave) {
		return getSlaveTextSectionName(slave) + "_data"; //$NON-NLS-1$
	}

	/** The name as a token for symbols and section names: other characters become '_'; null gives "". */
	public static String normalize(String name) {
		return name == null ? "" : name.replaceAll("[^A-Za-z0-9_]", "_"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
