// Stand-in for the ANT client library class of the same name: the extended assignment flags of an
// assign channel command.
package com.dsi.ant.message;

public final class ExtendedAssignment {

    public static final int BITMASK_BACKGROUND_SCANNING = 0x01;
    public static final int BITMASK_FREQUENCY_AGILITY = 0x04;

    private int flags;

    public void enableBackgroundScanning() {
        flags |= BITMASK_BACKGROUND_SCANNING;
    }

    public boolean isBackgroundScanningEnabled() {
        return (flags & BITMASK_BACKGROUND_SCANNING) != 0;
    }

    public void enableFrequencyAgility() {
        flags |= BITMASK_FREQUENCY_AGILITY;
    }

    public int getRawValue() {
        return flags;
    }

    @Override
    public String toString() {
        return "Extended assignment=0x" + Integer.toHexString(flags);
    }
}
