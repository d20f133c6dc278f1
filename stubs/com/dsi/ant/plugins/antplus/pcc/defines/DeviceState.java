// Stand-in for the ANT+ plugin library enum of the same name: the state of the device a plugin connection is for.
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum DeviceState {
    DEAD(-100),
    CLOSED(1),
    SEARCHING(2),
    TRACKING(3),
    PROCESSING_REQUEST(300),
    UNRECOGNIZED(-1);

    private final int intValue;

    DeviceState(int intValue) {
        this.intValue = intValue;
    }

    public int getIntValue() {
        return intValue;
    }

    /** The constant with this value; any other value gives UNRECOGNIZED. */
    public static DeviceState getValueFromInt(int intValue) {
        for (DeviceState value : values()) {
            if (value.intValue == intValue) {
                return value;
            }
        }
        return UNRECOGNIZED;
    }
}
