package com.nxp.mcuxpresso.core.models.cortex;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Table of the Arm Cortex-M cores: architecture facts that decide the Thumb, FPU and TrustZone
 * build options.
 */
public class CortexDatabase {

	private static CortexDatabase instance;

	/** "m" after "c", "cortex-" or nothing, the core number, and an optional "+"/"plus" (Cortex-M0+). */
	private static final Pattern CORE_PATTERN = Pattern.compile("(?:^|c|cortex-)m(\\d+)\\s*(\\+|plus)?"); //$NON-NLS-1$

	private final Map<String, ICortex> cores = new LinkedHashMap<>();

	/**
	 * One core of the table. FPUs are the FPUs the core can have, as letters and digits of their
	 * names: "fpv4sp" (FPv4-SP-D16), "fpv5sp" (FPv5-SP-D16), "fpv5d16" (FPv5-D16, double precision).
	 */
	private record Cortex(String name, boolean fpu, boolean trustZone, String... fpus) implements ICortex {

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getGCCName() {
			return "cortex-" + name.substring(1); //$NON-NLS-1$
		}

		@Override
		public boolean hasFPU() {
			return fpu;
		}

		@Override
		public boolean hasTrustZone() {
			return trustZone;
		}

		@Override
		public boolean hasThumb() {
			return true;
		}

		@Override
		public boolean isFPUEnumValueAppropriate(String fpuEnumName) {
			if (fpuEnumName == null) {
				return false;
			}
			String value = fpuEnumName.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", ""); //$NON-NLS-1$ //$NON-NLS-2$
			if (value.contains("none")) { //$NON-NLS-1$
				return true;
			}
			for (String fpu : fpus) {
				if (value.contains(fpu)) {
					return true;
				}
			}
			return false;
		}
	}

	private CortexDatabase() {
		// ARMv6-M
		add(new Cortex("cm0", false, false)); //$NON-NLS-1$
		add(new Cortex("cm0plus", false, false)); //$NON-NLS-1$
		add(new Cortex("cm1", false, false)); //$NON-NLS-1$
		// ARMv7-M and ARMv7E-M
		add(new Cortex("cm3", false, false)); //$NON-NLS-1$
		add(new Cortex("cm4", true, false, "fpv4sp")); //$NON-NLS-1$ //$NON-NLS-2$
		add(new Cortex("cm7", true, false, "fpv5sp", "fpv5d16")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// ARMv8-M Baseline and Mainline
		add(new Cortex("cm23", false, true)); //$NON-NLS-1$
		add(new Cortex("cm33", true, true, "fpv5sp")); //$NON-NLS-1$ //$NON-NLS-2$
		add(new Cortex("cm35p", true, true, "fpv5sp")); //$NON-NLS-1$ //$NON-NLS-2$
		// ARMv8.1-M
		add(new Cortex("cm55", true, true, "fpv5sp", "fpv5d16")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		add(new Cortex("cm85", true, true, "fpv5sp", "fpv5d16")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	private void add(ICortex cortex) {
		cores.put(cortex.getName(), cortex);
	}

	public static synchronized CortexDatabase getInstance() {
		if (instance == null) {
			instance = new CortexDatabase();
		}
		return instance;
	}

	/**
	 * Finds a core by any of its names: the code name ("cm0plus"), the GCC name ("cortex-m0plus")
	 * or a display name ("Cortex-M0+"). Returns null for an unknown core.
	 */
	public ICortex getCortex(String core) {
		if (core == null) {
			return null;
		}
		Matcher m = CORE_PATTERN.matcher(core.toLowerCase(Locale.ROOT));
		if (!m.find()) {
			return null;
		}
		String name = "cm" + m.group(1); //$NON-NLS-1$
		if ("0".equals(m.group(1)) && m.group(2) != null) { //$NON-NLS-1$
			name += "plus"; //$NON-NLS-1$
		}
		if ("35".equals(m.group(1)) && core.toLowerCase(Locale.ROOT).contains("35p")) { //$NON-NLS-1$ //$NON-NLS-2$
			name += "p"; //$NON-NLS-1$
		}
		return cores.get(name);
	}
}
