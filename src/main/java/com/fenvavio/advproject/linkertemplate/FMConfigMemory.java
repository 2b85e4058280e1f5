/*
 * Adapts one chip memory region for use in FreeMarker templates. It exposes the region's name,
 * alias and type flags, with location and size given as "0x"-prefixed lowercase hex strings plus a
 * readable size. The default-RAM flag can be overridden: `setIsUserDefaultRAM(true)` turns the
 * override on, and `setUserDefaultRAM` supplies its value.
 */
package com.fenvavio.advproject.linkertemplate;

import com.fenvavio.config.database.ConfigMemory;

/**
 * Wrapper class for chip memory parts.
 */
public class FMConfigMemory {
    private final ConfigMemory configMemory;
    /**
     * `userDefault` holds the override value and `isUserDefault` decides whether it is used; both
     * start false, so the region's own flag applies.
     */
    private boolean userDefault = false;
    private boolean isUserDefault = false;

    public FMConfigMemory(ConfigMemory cm) {
        configMemory = cm;
    }

    /**
     * Picks the largest exact unit: 2097152 gives "2M bytes", 65536 gives "64K bytes" and 1000
     * gives "1000 bytes"; a size of 0 gives "0M bytes".
     */
    private String calcMemorySizeString(long size) {
        if (size % (1024 * 1024) == 0) {
            return String.format("%dM bytes", size / (1024 * 1024)); //$NON-NLS-1$
        }
        if (size % (1024) == 0) {
            return String.format("%dK bytes", size / (1024)); //$NON-NLS-1$
        }
        return String.format("%d bytes", size); //$NON-NLS-1$
    }

    public String getAlias() {
        return configMemory.getAlias();
    }

    public String getLinkerMemoryAttributes() {
        return configMemory.getLinkerMemoryAttributes();
    }

    /**
     * For example, 268435456 becomes "0x10000000", and a negative value prints as its unsigned
     * two's-complement form.
     */
    public String getLocation() {
        // hex value
        return "0x" + Long.toHexString(configMemory.getLocation()); //$NON-NLS-1$
    }

    public String getMcuPattern() {
        return configMemory.getMemoryName();
    }

    public String getName() {
        return configMemory.getName();
    }

    public String getSize() {
        // hex value
        return "0x" + Long.toHexString(configMemory.getSize()); //$NON-NLS-1$
    }

    public String getSizek() {
        // formatted size
        return calcMemorySizeString(configMemory.getSize());
    }

    public boolean isDefaultFlash() {
        return configMemory.isDefaultFlash();
    }

    public void setUserDefaultRAM(boolean userDefault) {
        this.userDefault = userDefault;
    }

    public void setIsUserDefaultRAM(boolean isUserDefault) {
        this.isUserDefault = isUserDefault;
    }

    /**
     * Once the override is on, `userDefault` is returned even when it is false, which hides the
     * region's own default flag.
     */
    public boolean isDefaultRAM() {
        if (isUserDefault) {
            return userDefault;
        }
        return configMemory.isDefaultRAM();
    }

    public boolean isFlash() {
        return configMemory.isFlash();
    }

    public boolean isRAM() {
        return configMemory.isRAM();
    }

    @Override
    public String toString() {
        // `toString` goes through the getters, so the printed `defaultRAM` value reflects any user
        // override.
        return String.format(
                "name=%s alias=%s location=%s size=%s sizek=%s mcuPattern=%s flash=%b RAM=%b defaultFlash=%b defaultRAM=%b", //$NON-NLS-1$
                getName(), getAlias(), getLocation(), getSize(), getSizek(), getMcuPattern(), isFlash(), isRAM(),
                isDefaultFlash(), isDefaultRAM());
    }
}
