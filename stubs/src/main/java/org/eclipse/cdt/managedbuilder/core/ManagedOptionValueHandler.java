// Stands in for CDT, which no registry serves.
package org.eclipse.cdt.managedbuilder.core;

import java.util.Objects;

/**
 * The base value handler: handles no event, sees a value equal to the default as default and
 * allows every enumerated value.
 */
public class ManagedOptionValueHandler implements IManagedOptionValueHandler {
	protected ManagedOptionValueHandler() {
	}

	@Override
	public boolean handleValue(IBuildObject configuration, IHoldsOptions holder, IOption option,
			String extraArgument, int event) {
		return false;
	}

	public boolean isDefaultValue(IBuildObject configuration, IHoldsOptions holder, IOption option,
			String extraArgument) {
		return Objects.equals(option.getValue(), option.getDefaultValue());
	}

	public boolean isEnumValueAppropriate(IBuildObject configuration, IHoldsOptions holder, IOption option,
			String extraArgument, String enumValue) {
		return true;
	}
}
