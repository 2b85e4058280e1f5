// Stands in for CDT, which no registry serves.
package org.eclipse.cdt.make.internal.core.scannerconfig2;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.make.core.scannerconfig.ScannerInfoTypes;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Runs a GCC command on an empty specs file with the arguments that make it print its built-in
 * include paths and macros, and hands them to a collector.
 */
public class GCCSpecsRunSIProvider {
	private static final String SEARCH_START = "search starts here:"; //$NON-NLS-1$
	private static final String SEARCH_END = "End of search list."; //$NON-NLS-1$
	private static final String DEFINE = "#define "; //$NON-NLS-1$

	protected IResource resource;

	/** The arguments put after the command: preprocess only, verbose, dump the macros, of an empty specs file. */
	protected String[] prepareArguments(boolean isDefaultCommand) {
		try {
			File specs = File.createTempFile("specs", ".c"); //$NON-NLS-1$ //$NON-NLS-2$
			specs.deleteOnExit();
			return new String[] { "-E", "-P", "-v", "-dD", specs.getAbsolutePath() }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Runs the command (the compiler and its own options, blank-separated) for the resource and gives
	 * the include paths and symbols it prints to the collector. Returns false when it cannot be run.
	 */
	public boolean invokeProvider(IProgressMonitor monitor, IResource resource, String command,
			PerProjectSICollector collector) {
		this.resource = resource;
		List<String> cmd = new ArrayList<>(Arrays.asList(command.trim().split("\\s+"))); //$NON-NLS-1$
		cmd.addAll(Arrays.asList(prepareArguments(true)));
		List<String> includes = new ArrayList<>();
		List<String> symbols = new ArrayList<>();
		try {
			Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				boolean inSearchList = false;
				for (String line; (line = out.readLine()) != null;) {
					if (line.endsWith(SEARCH_START)) {
						inSearchList = true;
					} else if (line.startsWith(SEARCH_END)) {
						inSearchList = false;
					} else if (inSearchList) {
						includes.add(line.trim());
					} else if (line.startsWith(DEFINE)) {
						String[] def = line.substring(DEFINE.length()).split(" ", 2); //$NON-NLS-1$
						symbols.add(def.length > 1 ? def[0] + '=' + def[1] : def[0]);
					}
				}
			}
			if (process.waitFor() != 0) {
				return false;
			}
		} catch (IOException e) {
			return false;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
		collector.contributeToScannerConfig(resource,
				Map.of(ScannerInfoTypes.INCLUDE_PATHS, includes, ScannerInfoTypes.SYMBOL_DEFINITIONS, symbols));
		monitor.worked(50);
		return true;
	}
}
