/*
 * Maps the four tyre-pressure alarm codes 0 to 3 (OK, HIGH, LOW, UNKNOWN) to their names. Any
 * other value is reported through Logger.assert_ and returns "ERR".
 */
package com.ralrevio.crux.sensor;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import com.ralrevio.common.log.Logger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxTyrePressureAlarmState {

    @Retention(RetentionPolicy.SOURCE)
    @IntDef(value = {
            OK,
            HIGH,
            LOW,
            UNKNOWN
    })
    public @interface CruxTyrePressureAlarmStateEnum {
    }

    public static final int OK = 0;
    public static final int HIGH = 1;
    public static final int LOW = 2;
    public static final int UNKNOWN = 3;

    /**
     * For example, toString(2) returns "LOW", and toString(4) falls through to the assert and
     * "ERR".
     */
    @NonNull
    public static String toString(@CruxTyrePressureAlarmStateEnum int state) {
        switch (state) {
            case OK:
                return "OK";
            case HIGH:
                return "HIGH";
            case LOW:
                return "LOW";
            case UNKNOWN:
                return "UNKNOWN";
            default:
                Logger.assert_(state);
                return "ERR";
        }
    }
}
