/*
 * Maps raw ANT device type numbers onto a small enum, falling back to UNKNOWN for any number that
 * no constant lists.
 */
package com.ralrevio.connector.conn.stacks.ant;

import android.support.annotation.NonNull;

/**
 * Non standard ANT device types.
 */
public enum ANTDeviceTypeShim {
    // @formatter:off
    DI2 (1),
    UNKNOWN  (0xFFFF);
    // @formatter:on

    private final int rawDeviceType;

    ANTDeviceTypeShim(int rawDeviceType) {
        this.rawDeviceType = rawDeviceType;
    }

    public int getRawDeviceType() {
        return rawDeviceType;
    }

    @NonNull
    public static final ANTDeviceTypeShim[] VALUES = values();

    @NonNull
    public static ANTDeviceTypeShim fromRaw(int rawDeviceType) {
        // Linear scan: for example 1 returns DI2, while 5 matches nothing and falls through to
        // UNKNOWN.
        for (ANTDeviceTypeShim type : VALUES) {
            if (type.rawDeviceType == rawDeviceType) {
                return type;
            }
        }

        return UNKNOWN;
    }


}
