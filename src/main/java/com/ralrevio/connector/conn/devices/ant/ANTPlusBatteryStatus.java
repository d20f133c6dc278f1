/*
 * Enumerates battery status codes with their integer values, converts a Battery.BatteryLevel into
 * a status, and looks up a status by code through a SparseArray filled once when the class loads.
 * fromCode never returns null: a code with no entry, such as 6, yields INVALID.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.util.SparseArray;

import androidx.annotation.NonNull;

import com.garmin.fit.BatteryStatus;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Battery;

public enum ANTPlusBatteryStatus {

    // @formatter:off
    NEW(1),
    GOOD(2),
    OK(3),
    LOW(4),
    CRITICAL(5),
    UNKNOWN(7),

    // INTERNAL
    INVALID(BatteryStatus.INVALID);
    // @formatter:on

    @NonNull
    public final static ANTPlusBatteryStatus[] VALUES = values();

    private final int code;

    ANTPlusBatteryStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    @NonNull
    public static ANTPlusBatteryStatus fromBatteryLevel(@NonNull Battery.BatteryLevel batteryLevel) {
        switch (batteryLevel) {
            case CRITICAL:
                return CRITICAL;
            case LOW:
                return LOW;
            case GOOD:
                return GOOD;
            case UNKNOWN:
                return UNKNOWN;
            default:
                Logger.assert_(batteryLevel.name());
                return UNKNOWN;
        }
    }

    @NonNull
    public static ANTPlusBatteryStatus fromCode(int code) {
        ANTPlusBatteryStatus type = CODE_LOOKUP.get(code);
        if (type != null)
            return type;

        return INVALID;
    }

    @NonNull
    private static SparseArray<ANTPlusBatteryStatus> CODE_LOOKUP = new SparseArray<>();

    static {
        for (ANTPlusBatteryStatus val : VALUES) {
            if (CODE_LOOKUP.indexOfKey(val.code) >= 0)
                throw new AssertionError("Non unique code " + val.code);
            CODE_LOOKUP.put(val.code, val);
        }
    }
}
