/*
 * Lists the ANT+ device types this code knows, each tied to the raw integer device-type code that
 * goes into a channel configuration, and turns a raw code back into a constant by a linear search
 * that falls back to UNKNOWN.
 */
package com.ralrevio.connector.conn.profiles;

/*
 * ANT device types
 */

public enum AntPlusDeviceType {

    ANTFS(                              0x01),
    BIKE_POWER(                         0x0B),
    ENVIRONMENT_SENSOR_LEGACY(          0x0C),
    MULTI_SPORT_SPEED_DISTANCE(         0x0F),
    CONTROL(                            0x10),
    FITNESS_EQUIPMENT(                  0x11),
    BLOOD_PRESSURE(                     0x12),
    GEOCACHE_NODE(                      0x13),
    LIGHT_ELECTRIC_VEHICLE(             0x14),
    ACTIVITY_MONITOR(                   0x15),
    CONTINUOUS_GLUCOSE_MONITOR(         0x17),
    ENV_SENSOR(                         0x19),
    RACQUET(                            0x1A),
    CONTROL_SHARED_CHANNEL(             0x1B),
    PRESSURE_SENSOR_ARRAY(              0x1C),
    MUSCLE_OXYGEN(                      0x1F),
    SHIFTING(                           0x22),
    BIKE_LIGHTS(                        0x23),
    BIKE_RADAR(                         0x28),
    DROPPER_SEATPOST(                   0x73),
    SUSPENSION(                         0x74),
    WEIGHT_SCALE(                       0x77),
    HEART_RATE(                         0x78),
    BIKE_SPEED_CADENCE(                 0x79),
    BIKE_CADENCE(                       0x7A),
    BIKE_SPEED(                         0x7B),
    STRIDE_SPEED_DISTANCE(              0x7C),
    
    /**
     * Fallback that fromRaw returns for any code not listed above; fromRaw(0xFFFF) also yields it
     * by matching this entry.
     */
    UNKNOWN(0xFFFF);

    private final int rawDeviceType;
    
    private AntPlusDeviceType(int rawDeviceType) {
        this.rawDeviceType = rawDeviceType;
    }
    
    public int getRawDeviceType() {
        return rawDeviceType;
    }

    /**
     * Cached once because values() returns a new array on every call; fromRaw iterates this array.
     */
    public static final AntPlusDeviceType[] VALUES = values();
    
    /**
     * Returns the first constant whose code equals the argument, e.g. fromRaw(0x78) gives
     * HEART_RATE and fromRaw(0x16) gives UNKNOWN.
     */
    public static AntPlusDeviceType fromRaw(int rawDeviceType) {
        for (AntPlusDeviceType deviceType : VALUES) {
            if (deviceType.rawDeviceType == rawDeviceType) {
                return deviceType;
            }
        }
        return UNKNOWN;
    }
}
