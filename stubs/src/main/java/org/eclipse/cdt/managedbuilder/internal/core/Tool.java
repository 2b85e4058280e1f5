// Stands in for CDT, which no registry serves.
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IBuildObject;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.runtime.IConfigurationElement;

/**
 * A tool of a configuration's tool chain, made from a tool element, with an instance of each of
 * its options.
 */
public class Tool implements ITool {
	private final IBuildObject parent;
	private final IConfigurationElement element;
	private final String id;
	private final List<Option> options = new ArrayList<>();

	Tool(IBuildObject parent, IConfigurationElement element) {
		this.parent = parent;
		this.element = element;
		id = BuildDefinitions.newId(element.getAttribute("id")); //$NON-NLS-1$
		for (IConfigurationElement option : BuildDefinitions.children(element, "option")) { //$NON-NLS-1$
			options.add(new Option(this, Option.definition(option)));
		}
	}

	/** The tool element this tool comes from. */
	public IConfigurationElement getElement() {
		return element;
	}

	/** Whether id is the tool element's id or that of one in its superclass chain. */
	boolean extendsId(String toolId) {
		return BuildDefinitions.chain(element).contains(toolId);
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
		return BuildDefinitions.attribute(element, "name"); //$NON-NLS-1$
	}

	@Override
	public IBuildObject getParent() {
		return parent;
	}

	@Override
	public int getNatureFilter() {
		String filter = BuildDefinitions.attribute(element, "natureFilter"); //$NON-NLS-1$
		return "cnature".equals(filter) ? FILTER_C : "ccnature".equals(filter) ? FILTER_CC : FILTER_BOTH; //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public IOption[] getOptions() {
		return options.toArray(new IOption[0]);
	}

	@Override
	public IOption getOptionById(String optionId) {
		for (Option option : options) {
			if (option.getId().equals(optionId)) {
				return option;
			}
		}
		return getOptionBySuperClassId(optionId);
	}

	@Override
	public IOption getOptionBySuperClassId(String optionId) {
		for (Option option : options) {
			if (option.extendsId(optionId)) {
				return option;
			}
		}
		return null;
	}

	@Override
	public IOption getOptionToSet(IOption option, boolean adjustExtension) throws BuildException {
		for (Option own : options) {
			if (own == option || own.getBaseId().equals(option.getBaseId())) {
				return own;
			}
		}
		throw new BuildException("Tool " + id + " has no option " + option.getId()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public String toString() {
		return id;
	}
}
