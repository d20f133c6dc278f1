/*
 * Holds the integer device type codes found in an ANT channel ID and maps the app's sensor types
 * onto them. fromSensorType is the only logic: it returns the matching code for the nine sensor
 * types that have one and the single UNKNOWN sentinel for every other type.
 */
package com.ralrevio.connector.conn.stacks.ant;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorTypes;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * ANT device type codes, as returned by <i>channelId.getDeviceType()</i>.
 */
public class ANTDeviceTypeAnt {

    /**
     * Kept only in source for lint checks, and it covers just these seven codes, not the other
     * constants in this class such as SHIFTING or MUSCLE_OXYGEN.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({
            BIKE_POWER,
            MULTI_SPORT_SPEED_DISTANCE,
            WEIGHT_SCALE,
            HEART_RATE,
            BIKE_SPEED_CADENCE,
            BIKE_CADENCE,
            BIKE_SPEED,
    })
    public @interface ANTDeviceTypeAntEnum {

    }

    public static final int ANTFS = 1;
    public static final int BIKE_POWER = 11;
    public static final int MULTI_SPORT_SPEED_DISTANCE = 15;
    public static final int CONTROL = 16;
    public static final int FITNESS_EQUIPMENT = 17;
    public static final int BLOOD_PRESSURE = 18;
    public static final int GEOCACHE_NODE = 19;
    public static final int LIGHT_ELECTRIC_VEHICLE = 20;
    public static final int ACTIVITY_MONITOR = 21;
    public static final int CONTINUOUS_GLUCOSE_MONITOR = 23;
    public static final int ENV_SENSOR = 25;
    public static final int RACQUET = 26;
    public static final int CONTROL_SHARED_CHANNEL = 27;
    public static final int PRESSURE_SENSOR_ARRAY = 28;
    public static final int MUSCLE_OXYGEN = 31;
    public static final int SHIFTING = 34;
    public static final int BIKE_LIGHTS = 35;
    public static final int BIKE_RADAR = 40;
    public static final int DROPPER_SEATPOST = 115;
    public static final int SUSPENSION = 116;
    public static final int WEIGHT_SCALE = 119;
    public static final int HEART_RATE = 120;
    public static final int BIKE_SPEED_CADENCE = 121;
    public static final int BIKE_CADENCE = 122;
    public static final int BIKE_SPEED = 123;
    public static final int STRIDE_SPEED_DISTANCE = 124;
    /**
     * Declared last, out of numeric order, and reached from the TYRE_PRESSURE sensor type.
     */
    public static final int TYRE_PRESSURE = 48;

    /**
     * 0xFFFF is 65535, larger than every code listed here (the largest is 124), so it cannot match
     * a real code in this class.
     */
    public static final int UNKNOWN = 0xFFFF;

    /**
     * Maps one sensor type to its code by name, e.g. FOOTPOD gives STRIDE_SPEED_DISTANCE (124),
     * GEAR_SELECTION gives SHIFTING (34) and HEARTRATE gives HEART_RATE (120); a sensor type that
     * shares a name with a constant maps to that constant.
     */
    public static int fromSensorType(@NonNull HardwareConnectorTypes.SensorType sensorType) {
        switch (sensorType) {
            case BIKE_POWER:
                return BIKE_POWER;
            case BIKE_SPEED:
                return BIKE_SPEED;
            case BIKE_CADENCE:
                return BIKE_CADENCE;
            case BIKE_SPEED_CADENCE:
                return BIKE_SPEED_CADENCE;
            case FOOTPOD:
                return STRIDE_SPEED_DISTANCE;
            case HEARTRATE:
                return HEART_RATE;
            case MUSCLE_OXYGEN:
                return MUSCLE_OXYGEN;
            case GEAR_SELECTION:
                return SHIFTING;
            case TYRE_PRESSURE:
                return TYRE_PRESSURE;
            // These sensor types are listed as having no code here and return UNKNOWN without any
            // assertion.
            case HEADWIND:
            case DISPLAY:
            case GPS:
            case BOLT:
            case BAROM:
            case TEMP:
            case ACCEL:
            case ANCS:
            case DFU:
            case FITNESS_EQUIP:
                return UNKNOWN;
            // A sensor type not named in any case above is passed to Logger.assert_ and then still
            // returns UNKNOWN, so it differs from the listed group only by that call.
            default:
                Logger.assert_(sensorType);
                return UNKNOWN;
        }
    }
}
