// The start example: it does the IDE's part (boots the Eclipse runtime, creates a managed C project for a part, runs the build's linker-script step) and no more.
package start;

import com.fenvavio.advproject.Activator;
import com.fenvavio.advproject.common.CommonProjectUtils;
import com.fenvavio.advproject.common.MCUProjectUpdate;
import com.fenvavio.advproject.linker.CreateLinkerScript2;
import com.fenvavio.config.database.TargetConfig;
import com.fenvavio.config.database.partssupport.PartSupportConfiguration;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import org.apache.felix.atomos.Atomos;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.startlevel.BundleStartLevel;

/**
 * Usage: Start [part]. Prints the linker scripts generated for a new project on that part.
 */
public class Start {

	public static void main(String[] args) throws Exception {
		String part = args.length > 0 ? args[0] : "LPC1768"; //$NON-NLS-1$
		Framework framework = boot(Files.createTempDirectory("advproject")); //$NON-NLS-1$
		try {
			Path out = buildScripts(createProject(part + "_demo", part, false)); //$NON-NLS-1$
			if (out != null) {
				try (Stream<Path> files = Files.list(out)) {
					for (Path file : files.sorted().toList()) {
						System.out.println("==== " + file.getFileName()); //$NON-NLS-1$
						System.out.println(Files.readString(file));
					}
				}
			}
		} finally {
			framework.stop();
			framework.waitForStop(10000);
		}
	}

	/** Boots Equinox through Atomos from the class path; it starts this plug-in from its manifest. */
	public static Framework boot(Path dir) throws Exception {
		Map<String, String> props = new HashMap<>();
		props.put("osgi.instance.area", dir.resolve("workspace").toUri().toString()); //$NON-NLS-1$ //$NON-NLS-2$
		props.put(Constants.FRAMEWORK_STORAGE, dir.resolve("framework").toString()); //$NON-NLS-1$
		props.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		props.put(Constants.FRAMEWORK_BEGINNING_STARTLEVEL, "2"); //$NON-NLS-1$
		Framework framework = Atomos.newAtomos().newFramework(props);
		framework.init();
		// As in the IDE, this plug-in starts after the runtime and its workspace.
		for (Bundle bundle : framework.getBundleContext().getBundles()) {
			if ("com.fenvavio.advproject".equals(bundle.getSymbolicName())) { //$NON-NLS-1$
				bundle.adapt(BundleStartLevel.class).setStartLevel(2);
			}
		}
		framework.start();
		return framework;
	}

	/**
	 * As the new-project wizard and its MCU page do: a managed C or C++ project of the executable
	 * type, with the part's settings applied (an unknown part leaves the project without one).
	 */
	public static IProject createProject(String name, String part, boolean cpp) throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		project.create(null);
		project.open(null);
		ManagedBuildManager.createManagedProject(project, "com.fenvavio.advproject.projecttype.exe", cpp); //$NON-NLS-1$

		TargetConfig targetConfig = new TargetConfig();
		targetConfig.setVendorPackage(PartSupportConfiguration.getInstance().findChipVendor(null, part, null));
		targetConfig.setProject(project);
		Properties configData = new Properties();
		configData.setProperty(CommonProjectUtils.sPROP_CHIPNAME, part);
		configData.setProperty(CommonProjectUtils.sPROP_LINKER_SCRIPT, Boolean.TRUE.toString());
		if (targetConfig.getVendorPackage() != null) {
			configData.setProperty(CommonProjectUtils.sPROP_VENDOR, targetConfig.getVendorPackage().getVendor());
			configData.setProperty(CommonProjectUtils.sPROP_GCC_NAME,
					targetConfig.getInfolistDB().getConfigInfo().getProcessorGCCName());
		}
		new MCUProjectUpdate().createProject(project, targetConfig, configData, new NullProgressMonitor());
		return project;
	}

	/**
	 * As the build does: the linker scripts of the project's default configuration. Returns the
	 * folder they are in, or null when none was made.
	 */
	public static Path buildScripts(IProject project) throws Exception {
		IConfiguration config = ManagedBuildManager.getBuildInfo(project).getDefaultConfiguration();
		org.eclipse.core.runtime.Path outDir = new org.eclipse.core.runtime.Path(config.getName());
		new CreateLinkerScript2(config, project, outDir, TargetConfig.findTargetConfig(project.getName()),
				config.getTargetTool()).buildScripts(project);
		Path out = project.getFolder(outDir).getLocation().toPath();
		return Files.isDirectory(out) ? out : null;
	}
}
