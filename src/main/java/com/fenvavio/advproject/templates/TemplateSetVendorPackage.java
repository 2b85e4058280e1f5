package com.fenvavio.advproject.templates;

import com.fenvavio.advproject.Activator;

import org.eclipse.cdt.core.templateengine.TemplateCore;
import org.eclipse.cdt.core.templateengine.process.ProcessArgument;
import org.eclipse.cdt.core.templateengine.process.ProcessFailureException;
import org.eclipse.cdt.core.templateengine.process.ProcessRunner;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A supporting class used by other new project templates that supports do nothing processing
 */
public class TemplateSetVendorPackage extends ProcessRunner {

    
    /**
     * Ignores its arguments and only writes a trace line, so templates can name this process and
     * the trace shows it ran.
     */
    public void process(TemplateCore tc, ProcessArgument[] args, String stringId, IProgressMonitor monitor)
            throws ProcessFailureException {
            
            // Exists to flag process did run
            Activator.getDefault().trace("****Warning TargetSetVendorPackage is empty");
    }

}
