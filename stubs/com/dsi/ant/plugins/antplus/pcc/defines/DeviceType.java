// Stand-in for the ANT+ plugin library enum of the same name: the ANT+ device types, valued with their ANT device type codes.
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum DeviceType {
    BIKE_POWER(11),
    CONTROLLABLE_DEVICE(16),
    FITNESS_EQUIPMENT(17),
    BLOOD_PRESSURE(18),
    GEOCACHE(19),
    ENVIRONMENT(25),
    WEIGHT_SCALE(119),
    HEARTRATE(120),
    BIKE_SPDCAD(121),
    BIKE_CADENCE(122),
    BIKE_SPD(123),
    STRIDE_SDM(124),
    UNKNOWN(-1);

    private final int intValue;

    DeviceType(int intValue) {
        this.intValue = intValue;
    }

    public int getIntValue() {
        return intValue;
    }

    /** The constant with this value; any other value gives UNKNOWN. */
    public static DeviceType getValueFromInt(int intValue) {
        for (DeviceType value : values()) {
            if (value.intValue == intValue) {
                return value;
            }
        }
        return UNKNOWN;
    }
}
