/*
 * Describes each kind of ANT sensor the connector knows, along with the capability types a device
 * of that kind is expected to report. It also translates between this enum and the other
 * identifiers in play: numeric device type codes per ANT network, the ANT library's DeviceType,
 * the connector's SensorType and ProductType, and a string key. Each constant stores one
 * capability set, fixed at construction, and every capability getter hands out a fresh copy of it.
 * Incoming codes go through fromDeviceTypeCode, which picks the decoder by network because the
 * same code can name different sensors on different networks. Switches that find no match report
 * through Logger.assert_ or Log.w, then fall back to null, 0, an empty string or a default product
 * type.
 */
package com.ralrevio.connector.conn.connections.params;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.conn.stacks.ant.ANTNetworkType;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public enum ANTSensorType {

    /**
     * The arguments are the expected capability types; their order and any duplicates do not
     * matter, because the constructor collects them into a HashSet.
     */
    ANTPLUS_BIKE_CADENCE(CapabilityType.CrankRevs, CapabilityType.DeviceInfo),

    ANTPLUS_BIKE_POWER(CapabilityType.BikePower, CapabilityType.DeviceInfo),

    ANTPLUS_BIKE_SPEED(CapabilityType.WheelRevs, CapabilityType.DeviceInfo),

    ANTPLUS_COMBINED_BIKE_SPEED_CADENCE(CapabilityType.WheelRevs, CapabilityType.CrankRevs),

    ANTPLUS_HEART_RATE(CapabilityType.Heartrate, CapabilityType.DeviceInfo),

    ANTPLUS_STRIDE(CapabilityType.DeviceInfo, CapabilityType.RunSteps),

    /**
     * A lone null argument reaches the varargs constructor as a null array, not as an array
     * holding null. This constant therefore stores no capability set, every capability query
     * treats it as empty, and isSupported returns false for it.
     */
    ANTPLUS_BLOOD_PRESSURE_MONITOR(null),

    ANTPLUS_CONTROLLABLE_DEVICE(null),

    ANTPLUS_ENVIRONMENT(null),

    ANTPLUS_GEOCACHE_NODE(null),

    ANTPLUS_SYNC(null),

    ANTPLUS_WEIGHT_SCALE(CapabilityType.DeviceInfo),

    ANTPLUS_FITNESS_EQUIPMENT(null),

    ANTPLUS_MUSCLE_OXYGEN(CapabilityType.SaturatedHemoglobin, CapabilityType.HemoglobinConcentration, CapabilityType.SessionStateControlPoint, CapabilityType.DeviceInfo),

    ANTPLUS_SHIFTING(CapabilityType.DeviceInfo, CapabilityType.Battery, CapabilityType.GearSelection),

    ANTPLUS_TYRE_PRESSURE(CapabilityType.TyrePressure),

    // ---------------------------------------------------------------------------------------------

    SHIMANO_DI2(CapabilityType.DeviceInfo, CapabilityType.Battery, CapabilityType.GearSelection),

    // ---------------------------------------------------------------------------------------------

    ANTPLUS_ACTIVITY_MONITOR(null),

    ANTPLUS_CONTINUOUS_GLUCOSE_MONITOR(null),

    ANTPLUS_CONTROL_HUB(null),

    ANTPLUS_LIGHTS(null),

    ANTPLUS_LIGHT_ELECTRIC_VEHICLE(null),

    ANTPLUS_MULTISPORT_SPEED_DISTANCE(null),

    ANTPLUS_PRESSURE_SENSOR_ARRAY(null),

    ANTPLUS_RACQUET(null),

    ANTPLUS_RADAR(null),

    ANTPLUS_SEAT_POST(null),

    ANTPLUS_SUSPENSION(null),

    ;


    // ---------------------------------------------------------------------------------------------

    @NonNull
    private static final String TAG = "ANTSensorType";

    /**
     * Cached result of values(); fromKey loops over it so each lookup avoids the fresh array that
     * values() builds on every call.
     */
    @NonNull
    public static final ANTSensorType[] VALUES = ANTSensorType.values();

    // ---------------------------------------------------------------------------------------------

    @Nullable
    private final Set<CapabilityType> expectedCapabilityTypes;

    /**
     * Keeps null when the array itself is null, which every capability method below treats the
     * same as an empty set. Otherwise it copies the arguments into a new set, so later changes to
     * the varargs array cannot reach the stored set.
     */
    ANTSensorType(@Nullable CapabilityType... expectedCapabilityTypes) {
        if (expectedCapabilityTypes != null) {
            this.expectedCapabilityTypes = new HashSet<>(Arrays.asList(expectedCapabilityTypes));
        } else {
            this.expectedCapabilityTypes = null;
        }
    }

    /**
     * Only SHIMANO_DI2 runs on the Shimano network; every other constant, including those without
     * capabilities, is reported as ANT+.
     */
    @NonNull
    public ANTNetworkType getAntNetworkType() {
        switch (this) {
            case SHIMANO_DI2:
                return ANTNetworkType.SHIMANO;
            default:
                return ANTNetworkType.ANT_PLUS;
        }
    }

    // ---------------------------------------------------------------------------------------------

    public int getDeviceTypeCode() {
        // Returns the numeric device type used on this constant's network and is the inverse of
        // fromDeviceTypeCode. For example, ANTPLUS_HEART_RATE gives 120, and
        // fromDeviceTypeCode(ANT_PLUS, 120) gives ANTPLUS_HEART_RATE back.
        switch (this) {
            case ANTPLUS_BIKE_CADENCE:
                return 122;// 0x7a

            case ANTPLUS_BIKE_POWER:
                return 11;// 0x0b

            case ANTPLUS_BIKE_SPEED:
                return 123;// 0x7b

            case ANTPLUS_COMBINED_BIKE_SPEED_CADENCE:
                return 121;// 0x79

            case ANTPLUS_HEART_RATE:
                return 120;// 0x78

            case ANTPLUS_STRIDE:
                return 124;// 0x7c

            // Both constants share code 1, so the code alone is ambiguous and getAntNetworkType
            // has to tell them apart. fromDeviceTypeCode(SHIMANO, 1) yields SHIMANO_DI2, while
            // fromDeviceTypeCode(ANT_PLUS, 1) yields ANTPLUS_SYNC.
            case SHIMANO_DI2:
            case ANTPLUS_SYNC:
                return 1;

            case ANTPLUS_WEIGHT_SCALE:
                return 119;// 0x77

            case ANTPLUS_CONTROLLABLE_DEVICE:
                return 16;// 0x10

            case ANTPLUS_FITNESS_EQUIPMENT:
                return 17;// 0x11

            case ANTPLUS_BLOOD_PRESSURE_MONITOR:
                return 18;// 0x12

            case ANTPLUS_GEOCACHE_NODE:
                return 19;// 0x13

            case ANTPLUS_ENVIRONMENT:
                return 25;// 0x19

            case ANTPLUS_MUSCLE_OXYGEN:
                return 31;

            case ANTPLUS_SHIFTING:
                return 34;

            case ANTPLUS_LIGHTS:
                return 35;

            case ANTPLUS_ACTIVITY_MONITOR:
                return 21;

            case ANTPLUS_TYRE_PRESSURE:
                return 48;

            case ANTPLUS_MULTISPORT_SPEED_DISTANCE:
                return 15;

            case ANTPLUS_CONTINUOUS_GLUCOSE_MONITOR:
                return 23;

            case ANTPLUS_CONTROL_HUB:
                return 27;

            case ANTPLUS_LIGHT_ELECTRIC_VEHICLE:
                return 20;

            case ANTPLUS_PRESSURE_SENSOR_ARRAY:
                return 28;

            case ANTPLUS_RACQUET:
                return 26;

            case ANTPLUS_RADAR:
                return 40;

            case ANTPLUS_SEAT_POST:
                return 115;

            case ANTPLUS_SUSPENSION:
                return 116;

        }
        // Every current constant has a case above, so these lines run only if a constant is added
        // without one; 0 is then returned after the assertion.
        Logger.assert_(this);
        return 0;
    }

    // ---------------------------------------------------------------------------------------------

    @NonNull
    public Set<CapabilityType> getExpectedCapabilities() {
        // Returns a new set on each call, empty for constants built with null, so callers may add
        // or remove entries without touching the constant's stored set.
        if (expectedCapabilityTypes != null) {
            return new HashSet<>(expectedCapabilityTypes);
        } else {
            return new HashSet<>();
        }
    }

    /**
     * Maps this kind to the ProductType used for a device of that kind, with a fixed fallback for
     * kinds that have no product type of their own.
     */
    @NonNull
    public ProductType getGenericProductType() {
        switch (this) {
            case ANTPLUS_BIKE_CADENCE:
                return ProductType.GENERIC_BIKE_CADENCE;

            case ANTPLUS_BIKE_POWER:
                return ProductType.GENERIC_BIKE_POWER;

            case ANTPLUS_BIKE_SPEED:
                return ProductType.GENERIC_BIKE_SPEED;

            case ANTPLUS_COMBINED_BIKE_SPEED_CADENCE:
                return ProductType.GENERIC_BIKE_SPEED_CADENCE;

            case ANTPLUS_HEART_RATE:
                return ProductType.GENERIC_HEARTRATE;

            case ANTPLUS_STRIDE:
                return ProductType.GENERIC_FOOTPOD;

            case SHIMANO_DI2:
                return ProductType.SHIMANO_DI2;

            case ANTPLUS_FITNESS_EQUIPMENT:
                return ProductType.GENERIC_FITNESS_EQUIPMENT;

            case ANTPLUS_BLOOD_PRESSURE_MONITOR:
            case ANTPLUS_SYNC:
            case ANTPLUS_WEIGHT_SCALE:
            case ANTPLUS_CONTROLLABLE_DEVICE:
            case ANTPLUS_GEOCACHE_NODE:

            case ANTPLUS_ACTIVITY_MONITOR:
            case ANTPLUS_CONTINUOUS_GLUCOSE_MONITOR:
            case ANTPLUS_CONTROL_HUB:
            case ANTPLUS_LIGHT_ELECTRIC_VEHICLE:
            case ANTPLUS_PRESSURE_SENSOR_ARRAY:
            case ANTPLUS_RACQUET:
            case ANTPLUS_RADAR:
            case ANTPLUS_SEAT_POST:
            case ANTPLUS_SUSPENSION:
            case ANTPLUS_MULTISPORT_SPEED_DISTANCE:
                // These kinds have no matching product type. After reporting through
                // Logger.assert_, they fall back to GENERIC_HEARTRATE so the method still returns
                // a non-null value.
                Logger.assert_(this);
                return ProductType.GENERIC_HEARTRATE;

            case ANTPLUS_ENVIRONMENT:
                return ProductType.GENERIC_TYRE_PRESSURE;

            case ANTPLUS_MUSCLE_OXYGEN:
                return ProductType.GENERIC_MUSCLE_OXYGEN;

            case ANTPLUS_TYRE_PRESSURE:
                return ProductType.GENERIC_TYRE_PRESSURE;

            case ANTPLUS_SHIFTING:
                return ProductType.GENERIC_GEAR_SELECTION;

        }
        // Reached by any constant with no case above, such as ANTPLUS_LIGHTS, which gets the same
        // GENERIC_HEARTRATE fallback after the assertion.
        Logger.assert_(this);
        return ProductType.GENERIC_HEARTRATE;
    }

    // ---------------------------------------------------------------------------------------------

    /**
     * @return the key that identifies this sensor type
     */
    @NonNull
    public String getKey() {
        // fromKey matches against these keys, so each must stay distinct across constants and
        // unchanged for a key produced here to map back. Several keys differ from the constant
        // name; for example, ANTPLUS_STRIDE gives "ANTPLUS_STRIDE_SPEED_DISTANCE_MONITOR".
        switch (this) {
            case ANTPLUS_BIKE_CADENCE:
                return "ANTPLUS_BIKE_CADENCE_SENSOR";

            case ANTPLUS_BIKE_POWER:
                return "ANTPLUS_BIKE_POWER_SENSOR";

            case ANTPLUS_BIKE_SPEED:
                return "ANTPLUS_BIKE_SPEED_SENSOR";

            case ANTPLUS_COMBINED_BIKE_SPEED_CADENCE:
                return "ANTPLUS_COMBINED_BIKE_SPEED_CADENCE_SENSOR";

            case ANTPLUS_HEART_RATE:
                return "ANTPLUS_HEART_RATE_SENSOR";

            case ANTPLUS_STRIDE:
                return "ANTPLUS_STRIDE_SPEED_DISTANCE_MONITOR";

            case SHIMANO_DI2:
                return "SHIMANO_DI2_SENSOR";

            case ANTPLUS_BLOOD_PRESSURE_MONITOR:
                return "ANTPLUS_BLOOD_PRESSURE_MONITOR";

            case ANTPLUS_CONTROLLABLE_DEVICE:
                return "ANTPLUS_CONTROLLABLE_DEVICE";

            case ANTPLUS_GEOCACHE_NODE:
                return "ANTPLUS_GEOCACHE_NODE";

            case ANTPLUS_SYNC:
                return "ANTPLUS_SYNC";

            case ANTPLUS_WEIGHT_SCALE:
                return "ANTPLUS_WEIGHT_SCALE";

            case ANTPLUS_MUSCLE_OXYGEN:
                return "ANTPLUS_MUSCLE_OXYGEN_SENSOR";

            case ANTPLUS_SHIFTING:
                return "ANTPLUS_SHIFTING_SENSOR";

            case ANTPLUS_ENVIRONMENT:
                return "ANTPLUS_ENVIRONMENT_SENSOR";

            case ANTPLUS_TYRE_PRESSURE:
                return "ANTPLUS_TYRE_PRESSURE";

            case ANTPLUS_FITNESS_EQUIPMENT:
                return "ANTPLUS_FITNESS_EQUIPMENT";

            case ANTPLUS_ACTIVITY_MONITOR:
                return "ANTPLUS_ACTIVITY_MONITOR";

            case ANTPLUS_CONTINUOUS_GLUCOSE_MONITOR:
                return "ANTPLUS_CONTINUOUS_GLUCOSE_MONITOR";

            case ANTPLUS_CONTROL_HUB:
                return "ANTPLUS_CONTROL_HUB";

            case ANTPLUS_LIGHT_ELECTRIC_VEHICLE:
                return "ANTPLUS_LIGHT_ELECTRIC_VEHICLE";

            case ANTPLUS_MULTISPORT_SPEED_DISTANCE:
                return "ANTPLUS_MULTISPORT_SPEED_DISTANCE";

            case ANTPLUS_PRESSURE_SENSOR_ARRAY:
                return "ANTPLUS_PRESSURE_SENSOR_ARRAY";

            case ANTPLUS_RACQUET:
                return "ANTPLUS_RACQUET";

            case ANTPLUS_RADAR:
                return "ANTPLUS_RADAR";

            case ANTPLUS_SEAT_POST:
                return "ANTPLUS_SEAT_POST";

            case ANTPLUS_SUSPENSION:
                return "ANTPLUS_SUSPENSION";

            case ANTPLUS_LIGHTS:
                return "ANTPLUS_LIGHTS";
        }
        // Every current constant has a case above, so this runs only for a constant added without
        // one, after Logger.assert_ reports it.
        Logger.assert_(this);
        return "";
    }

    @NonNull
    public NetworkType getNetworkType() {
        // Delegates to the ANT network type, so the result follows getAntNetworkType: the Shimano
        // network's type for SHIMANO_DI2 and the ANT+ network's type for everything else.
        return getAntNetworkType().getNetworkType();
    }

    /**
     * No constant declares optional capabilities. A new empty set is returned on each call,
     * consistent with isOptionalCapability, which always returns false.
     */
    public Set<CapabilityType> getOptionalCapabilityTypes() {
        return new HashSet<>();
    }

    /**
     * Possible, required and expected capabilities are all the same stored set in this enum; each
     * getter returns its own copy, empty for constants built with null.
     */
    public Set<CapabilityType> getPossibleCapabilityTypes() {
        if (expectedCapabilityTypes != null) {
            return new HashSet<>(expectedCapabilityTypes);
        } else {
            return new HashSet<>();
        }
    }

    // ---------------------------------------------------------------------------------------------

    @NonNull
    public Set<CapabilityType> getRequiredCapabilityTypes() {
        // Same contents as getExpectedCapabilities and getPossibleCapabilityTypes; a caller
        // changing one returned set does not affect the others.
        if (expectedCapabilityTypes != null) {
            return new HashSet<>(expectedCapabilityTypes);
        } else {
            return new HashSet<>();
        }
    }

    /**
     * Returns null for kinds with no SensorType counterpart. Both SHIMANO_DI2 and ANTPLUS_SHIFTING
     * map to GEAR_SELECTION, so fromSensorType cannot undo this for SHIMANO_DI2 and gives
     * ANTPLUS_SHIFTING instead.
     */
    @Nullable
    public SensorType getSensorType() {
        switch (this) {
            case SHIMANO_DI2:
            case ANTPLUS_SHIFTING:
                return SensorType.GEAR_SELECTION;

            case ANTPLUS_BIKE_CADENCE:
                return SensorType.BIKE_CADENCE;

            case ANTPLUS_BIKE_POWER:
                return SensorType.BIKE_POWER;

            case ANTPLUS_BIKE_SPEED:
                return SensorType.BIKE_SPEED;

            case ANTPLUS_COMBINED_BIKE_SPEED_CADENCE:
                return SensorType.BIKE_SPEED_CADENCE;

            case ANTPLUS_HEART_RATE:
                return SensorType.HEARTRATE;

            case ANTPLUS_STRIDE:
                return SensorType.FOOTPOD;

            case ANTPLUS_MUSCLE_OXYGEN:
                return SensorType.MUSCLE_OXYGEN;

            case ANTPLUS_TYRE_PRESSURE:
                return SensorType.TYRE_PRESSURE;

            case ANTPLUS_FITNESS_EQUIPMENT:
                return SensorType.FITNESS_EQUIP;

        }
        return null;
    }

    // ---------------------------------------------------------------------------------------------

    public boolean isBikeSpeedOrCadenceSensor() {
        // Delegates to the static, null-tolerant overload so both forms share one list of speed
        // and cadence kinds.
        return isBikeSpeedOrCadenceSensor(this);
    }

    public boolean isExpectedCapability(@NonNull CapabilityType capabilityType) {
        // False for constants built with null; otherwise a set lookup. isPossibleCapability and
        // isRequiredCapability apply exactly the same test.
        return expectedCapabilityTypes != null && expectedCapabilityTypes.contains(capabilityType);
    }

    public boolean isOptionalCapability(@NonNull CapabilityType capabilityType) {
        // Always false, whatever the argument, matching the empty set from
        // getOptionalCapabilityTypes.
        return false;
    }

    // ---------------------------------------------------------------------------------------------

    public boolean isPossibleCapability(CapabilityType capabilityType) {
        return expectedCapabilityTypes != null && expectedCapabilityTypes.contains(capabilityType);
    }

    public boolean isRequiredCapability(@NonNull CapabilityType capabilityType) {
        return expectedCapabilityTypes != null && expectedCapabilityTypes.contains(capabilityType);
    }

    public boolean isSupported() {
        // True only when the constant was given at least one capability; a constant created with
        // null, or with an empty argument list, counts as unsupported.
        return expectedCapabilityTypes != null && !expectedCapabilityTypes.isEmpty();
    }

    // ---------------------------------------------------------------------------------------------

    @Nullable
    public static ANTSensorType fromANTDeviceTypeAnt(int antDeviceTypeAnt) {
        // Decodes a device type code seen on the ANT+ network and forms the ANT+ half of
        // fromDeviceTypeCode. The codes mirror getDeviceTypeCode, except that 1 resolves to
        // ANTPLUS_SYNC, never to SHIMANO_DI2.
        switch (antDeviceTypeAnt) {
            case 11: // 0x0b
                return ANTPLUS_BIKE_POWER;

            case 16: // 0x10
                return ANTPLUS_CONTROLLABLE_DEVICE;

            case 1: // 0x01
                return ANTPLUS_SYNC;

            case 17: // 0x11
                return ANTPLUS_FITNESS_EQUIPMENT;

            case 15: // 0x0f
                return ANTPLUS_MULTISPORT_SPEED_DISTANCE;

            case 18: // 0x12
                return ANTPLUS_BLOOD_PRESSURE_MONITOR;

            case 19: // 0x13
                return ANTPLUS_GEOCACHE_NODE;

            case 120: // 0x78
                return ANTPLUS_HEART_RATE;

            case 25: // 0x19
                return ANTPLUS_ENVIRONMENT;

            case 34: // 0x22
                return ANTPLUS_SHIFTING;

            case 31: // 0x1f
                return ANTPLUS_MUSCLE_OXYGEN;

            case 122: // 0x7a
                return ANTPLUS_BIKE_CADENCE;

            case 123: // 0x7b
                return ANTPLUS_BIKE_SPEED;

            case 121: // 0x79
                return ANTPLUS_COMBINED_BIKE_SPEED_CADENCE;

            case 124: // 0x7c
                return ANTPLUS_STRIDE;

            // 65535 returns null without a warning, unlike the unmatched codes below, which are
            // logged.
            case 65535: // 0xffff
                return null;

            case 119: // 0x77
                return ANTPLUS_WEIGHT_SCALE;

            case 21: // 0x15
                return ANTPLUS_ACTIVITY_MONITOR;

            case 23: // 0x17
                return ANTPLUS_CONTINUOUS_GLUCOSE_MONITOR;

            case 27: // 0x1b
                return ANTPLUS_CONTROL_HUB;

            case 35: // 0x23
                return ANTPLUS_LIGHTS;

            case 20: // 0x14
                return ANTPLUS_LIGHT_ELECTRIC_VEHICLE;

            case 28: // 0x1c
                return ANTPLUS_PRESSURE_SENSOR_ARRAY;

            case 26: // 0x1a
                return ANTPLUS_RACQUET;

            case 40: // 0x28
                return ANTPLUS_RADAR;

            case 115: // 0x73
                return ANTPLUS_SEAT_POST;

            case 116: // 0x74
                return ANTPLUS_SUSPENSION;

            case 48: // 0x30
                return ANTPLUS_TYRE_PRESSURE;

        }
        // Any other code is logged with its value and yields null, so callers must handle null;
        // this path does not assert.
        Log.w(TAG, "fromANTDeviceTypeAnt unknown", antDeviceTypeAnt);
        return null;
    }

    @Nullable
    public static ANTSensorType fromANTDeviceTypeShim(int antDeviceTypeShim) {
        // Decodes a code seen on the Shimano network, where 1 is the only code that maps to a
        // constant.
        switch (antDeviceTypeShim) {
            case 1:
                return SHIMANO_DI2;

            case 65535: // 0xffff
                return null;
        }
        // Codes other than 1 and 65535 are reported through Logger.assert_ before returning null,
        // unlike the ANT+ decoder, which only logs a warning.
        Logger.assert_(antDeviceTypeShim);
        return null;
    }

    @Nullable
    public static ANTSensorType fromAntPlusDeviceType(@NonNull DeviceType deviceType) {
        // Translates the ANT library's DeviceType. Kinds such as ANTPLUS_SHIFTING or
        // ANTPLUS_TYRE_PRESSURE have no case here, so they can only be reached from numeric codes
        // or keys.
        switch (deviceType) {
            case BIKE_POWER:
                return ANTPLUS_BIKE_POWER;

            case CONTROLLABLE_DEVICE:
                return ANTPLUS_CONTROLLABLE_DEVICE;

            case FITNESS_EQUIPMENT:
                return ANTPLUS_FITNESS_EQUIPMENT;

            case BLOOD_PRESSURE:
                return ANTPLUS_BLOOD_PRESSURE_MONITOR;

            case GEOCACHE:
                return ANTPLUS_GEOCACHE_NODE;

            case HEARTRATE:
                return ANTPLUS_HEART_RATE;

            case ENVIRONMENT:
                return ANTPLUS_ENVIRONMENT;

            case BIKE_CADENCE:
                return ANTPLUS_BIKE_CADENCE;

            case BIKE_SPD:
                return ANTPLUS_BIKE_SPEED;

            case BIKE_SPDCAD:
                return ANTPLUS_COMBINED_BIKE_SPEED_CADENCE;

            case STRIDE_SDM:
                return ANTPLUS_STRIDE;

            // UNKNOWN gives null quietly.
            case UNKNOWN:
                return null;

            case WEIGHT_SCALE:
                return ANTPLUS_WEIGHT_SCALE;
        }
        // A DeviceType value with no case above is reported before null is returned.
        Logger.assert_(deviceType);
        return null;
    }

    // ---------------------------------------------------------------------------------------------

    @Nullable
    public static ANTSensorType fromDeviceTypeCode(@NonNull ANTNetworkType antNetworkType, int deviceTypeCode) {
        // Chooses the decoder by network because codes overlap across networks: code 1 gives
        // SHIMANO_DI2 on SHIMANO and ANTPLUS_SYNC on ANT_PLUS.
        switch (antNetworkType) {
            case ANT_PLUS:
                return fromANTDeviceTypeAnt(deviceTypeCode);

            case SHIMANO:
                return fromANTDeviceTypeShim(deviceTypeCode);
        }
        // Reached only for a network type with no case above.
        Logger.assert_(antNetworkType);
        return null;
    }

    // ---------------------------------------------------------------------------------------------

    @Nullable
    public static ANTSensorType fromKey(@NonNull String key) {
        // Linear scan that compares each constant's getKey with key using equals, so matching is
        // exact and case-sensitive; the first match in declaration order wins, and null is
        // returned when none matches.
        for (ANTSensorType antSensorType : VALUES) {
            if (antSensorType.getKey().equals(key)) return antSensorType;
        }
        return null;
    }

    @Nullable
    public static ANTSensorType fromSensorType(@NonNull SensorType sensorType) {
        // Maps a connector SensorType to the ANT kind that supplies it. GEAR_SELECTION always
        // yields ANTPLUS_SHIFTING, so a round trip through getSensorType from SHIMANO_DI2 does not
        // come back to SHIMANO_DI2.
        switch (sensorType) {
            case BIKE_POWER:
                return ANTPLUS_BIKE_POWER;

            case BIKE_SPEED:
                return ANTPLUS_BIKE_SPEED;

            case BIKE_CADENCE:
                return ANTPLUS_BIKE_CADENCE;

            case BIKE_SPEED_CADENCE:
                return ANTPLUS_COMBINED_BIKE_SPEED_CADENCE;

            case FOOTPOD:
                return ANTPLUS_STRIDE;

            case HEARTRATE:
                return ANTPLUS_HEART_RATE;

            case MUSCLE_OXYGEN:
                return ANTPLUS_MUSCLE_OXYGEN;

            case GEAR_SELECTION:
                return ANTPLUS_SHIFTING;

            case FITNESS_EQUIP:
                return ANTPLUS_FITNESS_EQUIPMENT;

            case TYRE_PRESSURE:
                return ANTPLUS_TYRE_PRESSURE;

            // These sensor types have no ANT counterpart and give null without an assertion.
            case DISPLAY:
            case GPS:
            case BOLT:
            case BAROM:
            case TEMP:
            case ACCEL:
            case ANCS:
            case DFU:
            case HEADWIND:
                return null;
        }
        // Reached only for a SensorType constant with no case above; its name is reported before
        // null is returned.
        Logger.assert_(sensorType.name());
        return null;
    }

    // ---------------------------------------------------------------------------------------------

    public static boolean isBikeSpeedOrCadenceSensor(ANTSensorType sensorType) {
        // A null argument returns false here, whereas switching on a null enum would throw a
        // NullPointerException.
        if (sensorType == null) return false;
        switch (sensorType) {
            case ANTPLUS_BIKE_CADENCE:
            case ANTPLUS_BIKE_SPEED:
            case ANTPLUS_COMBINED_BIKE_SPEED_CADENCE:
                return true;
        }
        return false;
    }


}
