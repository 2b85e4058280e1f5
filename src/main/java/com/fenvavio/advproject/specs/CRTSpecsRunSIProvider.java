package com.fenvavio.advproject.specs;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.cdt.make.internal.core.scannerconfig2.GCCSpecsRunSIProvider;
import org.eclipse.core.resources.IProject;

/**
 * Adds library- and CPU-specific arguments to the GCC specs run.
 */
public class CRTSpecsRunSIProvider extends GCCSpecsRunSIProvider {

	private static final String REDLIB_SPECS = "-specs=redlib.specs";

	/**
	 * @return arguments passed to the compiler
	 */
	@Override
	protected String[] prepareArguments(boolean isDefaultCommand) {

		ArrayList<String> args = new ArrayList<String>();

		// Merge the super arguments
		args.addAll(Arrays.asList(super.prepareArguments(isDefaultCommand)));

		// Get the current project
		final IProject project = this.resource.getProject();

		// Add project specifics here
		final String libType = CRTSpecsUtils.getLibraryType(project);

		// Add the library type specific specs argument statically
		if (CRTSpecsUtils.LIBTYPE_REDLIB.equalsIgnoreCase(libType))
		{
			// This is a Red/C library
			args.add(REDLIB_SPECS);
		}

		// Add any built in CPU options here
		args.addAll(CRTSpecsUtils.getBuiltInOptions(resource, project));
		args.addAll(CRTSpecsUtils.getAdditionalSpecOptions(resource, project));

		return args.toArray(new String[args.size()]);
	}
}
