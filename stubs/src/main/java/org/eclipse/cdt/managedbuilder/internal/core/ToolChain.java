// Stands in for CDT, which no registry serves.
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.core.runtime.IConfigurationElement;

/**
 * The tool chain of a configuration, made from a toolChain element, with its tools.
 */
public class ToolChain implements IToolChain {
	private final IConfiguration parent;
	private final IConfigurationElement element;
	private final String id;
	final List<Tool> tools = new ArrayList<>();

	ToolChain(IConfiguration parent, IConfigurationElement element) {
		this.parent = parent;
		this.element = element;
		id = BuildDefinitions.newId(element.getAttribute("id")); //$NON-NLS-1$
		for (IConfigurationElement tool : BuildDefinitions.children(element, "tool")) { //$NON-NLS-1$
			tools.add(new Tool(this, tool));
		}
	}

	/** The attribute of the toolChain element or its superclasses. */
	String getAttribute(String name) {
		return BuildDefinitions.attribute(element, name);
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getBaseId() {
		return element.getAttribute("id"); //$NON-NLS-1$
	}

	@Override
	public String getName() {
		return getAttribute("name"); //$NON-NLS-1$
	}

	@Override
	public IConfiguration getParent() {
		return parent;
	}
}
