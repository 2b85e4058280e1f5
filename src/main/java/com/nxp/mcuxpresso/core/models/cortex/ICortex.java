package com.nxp.mcuxpresso.core.models.cortex;

/**
 * Facts of one Arm Cortex-M core, as the build options ask for them.
 */
public interface ICortex {

	/** Code name of the core, e.g. "cm33". */
	String getName();

	/** The name GCC takes in -mcpu, e.g. "cortex-m33". */
	String getGCCName();

	/** True when the core executes Thumb code only (every Cortex-M core). */
	boolean hasThumb();

	/** True when the core can have a floating-point unit. */
	boolean hasFPU();

	/** True when the core can have the TrustZone security extension. */
	boolean hasTrustZone();

	/**
	 * Whether an FPU choice of the build options fits this core: "None" always does, any other
	 * only when it names an FPU the core can have (e.g. "FPv4-SP (Hard ABI)" on a Cortex-M4).
	 */
	boolean isFPUEnumValueAppropriate(String fpuEnumName);
}
