/*
 * Defines integer codes for where a sensor is mounted, from shoe and hip positions to bike parts
 * and chest. The codes run 0 to 16 with no gaps, plus UNKNOWN at 255, and the @IntDef lets lint
 * flag other literals where the annotation is used. toString turns each code into its constant
 * name for display or logging. Any value outside these codes, such as 17 through 254, is reported
 * through Logger.assert_ and shown as "ERR", so a new location needs both a constant and a case
 * here.
 */
package com.ralrevio.crux.sensor;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import com.ralrevio.common.log.Logger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxSensorLocation {

    @Retention(RetentionPolicy.SOURCE)
    @IntDef(value = {
            OTHER,
            TOP_OF_SHOE,
            IN_SHOE,
            HIP,
            FRONT_WHEEL,
            LEFT_CRANK,
            RIGHT_CRANK,
            LEFT_PEDAL,
            RIGHT_PEDAL,
            FRONT_HUB,
            REAR_DROPOUT,
            CHAINSTAY,
            REAR_WHEEL,
            REAR_HUB,
            CHEST,
            SPIDER,
            CHAIN_RING,
            UNKNOWN
    })
    public @interface CruxSensorLocationEnum {
    }

    public static final int OTHER = 0;
    public static final int TOP_OF_SHOE = 1;
    public static final int IN_SHOE = 2;
    public static final int HIP = 3;
    public static final int FRONT_WHEEL = 4;
    public static final int LEFT_CRANK = 5;
    public static final int RIGHT_CRANK = 6;
    public static final int LEFT_PEDAL = 7;
    public static final int RIGHT_PEDAL = 8;
    public static final int FRONT_HUB = 9;
    public static final int REAR_DROPOUT = 10;
    public static final int CHAINSTAY = 11;
    public static final int REAR_WHEEL = 12;
    public static final int REAR_HUB = 13;
    public static final int CHEST = 14;
    public static final int SPIDER = 15;
    public static final int CHAIN_RING = 16;
    /**
     * UNKNOWN sits at 255, apart from the 0–16 run, so the values between them have no name.
     */
    public static final int UNKNOWN = 255;

    /**
     * For example, toString(12) returns "REAR_WHEEL", while toString(17) reaches the default
     * branch.
     */
    @NonNull
    public static String toString(@CruxSensorLocationEnum int location) {
        switch (location) {
            case OTHER:
                return "OTHER";
            case TOP_OF_SHOE:
                return "TOP_OF_SHOE";
            case IN_SHOE:
                return "IN_SHOE";
            case HIP:
                return "HIP";
            case FRONT_WHEEL:
                return "FRONT_WHEEL";
            case LEFT_CRANK:
                return "LEFT_CRANK";
            case RIGHT_CRANK:
                return "RIGHT_CRANK";
            case LEFT_PEDAL:
                return "LEFT_PEDAL";
            case RIGHT_PEDAL:
                return "RIGHT_PEDAL";
            case FRONT_HUB:
                return "FRONT_HUB";
            case REAR_DROPOUT:
                return "REAR_DROPOUT";
            case CHAINSTAY:
                return "CHAINSTAY";
            case REAR_WHEEL:
                return "REAR_WHEEL";
            case REAR_HUB:
                return "REAR_HUB";
            case CHEST:
                return "CHEST";
            case SPIDER:
                return "SPIDER";
            case CHAIN_RING:
                return "CHAIN_RING";
            case UNKNOWN:
                return "UNKNOWN";
            default:
                // The unexpected value is passed to Logger.assert_ before the method falls back to
                // "ERR", so it still returns a non-null string.
                Logger.assert_(location);
                return "ERR";
        }
    }
}
