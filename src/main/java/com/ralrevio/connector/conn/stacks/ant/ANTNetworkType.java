/*
 * Lists the ANT network kinds with a stable integer code for each, and converts them to and from
 * HardwareConnectorTypes.NetworkType, returning null where no ANT kind applies.
 */
package com.ralrevio.connector.conn.stacks.ant;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorTypes;

public enum ANTNetworkType {

    ANT_PLUS(0), 
    SHIMANO(1), 
    ;

    @NonNull
    public static final ANTNetworkType[] VALUES = values();

    private final int code;

    ANTNetworkType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    @NonNull
    public HardwareConnectorTypes.NetworkType getNetworkType() {
        switch (this) {
        case ANT_PLUS:
            return HardwareConnectorTypes.NetworkType.ANT;
        case SHIMANO:
            return HardwareConnectorTypes.NetworkType.ANT_SHIMANO;
        default:
            // Unreachable while the switch covers both constants. It logs the name and falls back
            // to ANT.
            Logger.assert_(name());
            return HardwareConnectorTypes.NetworkType.ANT;
        }
    }

    public boolean isAntPlus() {
        return this == ANT_PLUS;
    }

    /**
     * Linear scan over VALUES. A code that no constant uses, such as 2, returns null.
     */
    @Nullable
    public static ANTNetworkType fromCode(int code) {
        for (ANTNetworkType type : VALUES) {
            if (type.code == code)
                return type;
        }
        return null;
    }

    /**
     * BTLE, GPS, SIM and INTERNAL map to null without complaint. Any other unlisted network type
     * also maps to null, but logs an assertion first.
     */
    @Nullable
    public static ANTNetworkType fromNetworkType(@NonNull HardwareConnectorTypes.NetworkType networkType) {
        switch (networkType) {
        case ANT:
            return ANT_PLUS;
        case ANT_SHIMANO:
            return SHIMANO;

        case BTLE:
        case GPS:
        case SIM:
        case INTERNAL:
            return null;

        default:
            Logger.assert_(networkType);
            return null;
        }
    }
}
