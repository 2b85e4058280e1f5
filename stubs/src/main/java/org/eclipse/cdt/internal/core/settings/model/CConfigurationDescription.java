// Stands in for CDT, which no registry serves.
package org.eclipse.cdt.internal.core.settings.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.core.language.settings.providers.ILanguageSettingsProvider;
import org.eclipse.cdt.core.language.settings.providers.ILanguageSettingsProvidersKeeper;
import org.eclipse.cdt.core.settings.model.ICBuildSetting;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.WriteAccessException;

/**
 * A configuration description in memory, with its reference info, build setting and providers.
 */
class CConfigurationDescription implements ICConfigurationDescription, ILanguageSettingsProvidersKeeper {
	private final CProjectDescription owner;
	private final String id;
	private final String name;
	private Map<String, String> referenceInfo = new LinkedHashMap<>();
	private String[] errorParserIds;
	private String[] defaultProviderIds;
	private List<ILanguageSettingsProvider> providers = new ArrayList<>();
	private final ICBuildSetting buildSetting = new ICBuildSetting() {
		@Override
		public String[] getErrorParserIDs() {
			return errorParserIds == null ? new String[0] : errorParserIds.clone();
		}

		@Override
		public void setErrorParserIDs(String[] ids) {
			checkWritable();
			errorParserIds = ids == null ? null : ids.clone();
		}
	};

	CConfigurationDescription(CProjectDescription owner, String id, String name) {
		this.owner = owner;
		this.id = id;
		this.name = name;
	}

	/** A copy of this configuration's settings under the given description, id and name. */
	CConfigurationDescription copy(CProjectDescription newOwner, String newId, String newName) {
		CConfigurationDescription copy = new CConfigurationDescription(newOwner, newId, newName);
		copy.referenceInfo.putAll(referenceInfo);
		copy.errorParserIds = errorParserIds;
		copy.defaultProviderIds = defaultProviderIds;
		copy.providers.addAll(providers);
		return copy;
	}

	private void checkWritable() {
		if (owner.isReadOnly()) {
			throw new WriteAccessException();
		}
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public ICProjectDescription getProjectDescription() {
		return owner;
	}

	@Override
	public boolean isActive() {
		// Active here means first in the owner's list, since no other can be chosen; CDT keeps the
		// active configuration as a separate setting that setActiveConfiguration changes.
		return owner.getActiveConfiguration() == this;
	}

	@Override
	public Map<String, String> getReferenceInfo() {
		return new LinkedHashMap<>(referenceInfo);
	}

	@Override
	public void setReferenceInfo(Map<String, String> refs) {
		checkWritable();
		referenceInfo = refs == null ? new LinkedHashMap<>() : new LinkedHashMap<>(refs);
	}

	@Override
	public ICBuildSetting getBuildSetting() {
		return buildSetting;
	}

	@Override
	public List<ILanguageSettingsProvider> getLanguageSettingProviders() {
		return new ArrayList<>(providers);
	}

	@Override
	public void setLanguageSettingProviders(List<? extends ILanguageSettingsProvider> providers) {
		checkWritable();
		this.providers = new ArrayList<>(providers);
	}

	@Override
	public String[] getDefaultLanguageSettingsProvidersIds() {
		return defaultProviderIds == null ? null : defaultProviderIds.clone();
	}

	@Override
	public void setDefaultLanguageSettingsProvidersIds(String[] ids) {
		checkWritable();
		defaultProviderIds = ids == null ? null : ids.clone();
	}
}
