// Stand-in for the ANT+ plugin library enum of the same name: the outcome of a command a plugin sends to its device.
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum RequestStatus {
    SUCCESS(0),
    FAIL_ALREADY_BUSY_EXTERNAL(-10),
    FAIL_DEVICE_COMMUNICATION_FAILURE(-40),
    FAIL_DEVICE_TRANSMISSION_LOST(-41),
    FAIL_BAD_PARAMS(-50),
    FAIL_NOT_SUPPORTED(-60),
    FAIL_PLUGINS_SERVICE_VERSION(-61),
    FAIL_OTHER(-20),
    UNRECOGNIZED(-1);

    private final int intValue;

    RequestStatus(int intValue) {
        this.intValue = intValue;
    }

    public int getIntValue() {
        return intValue;
    }

    /** The constant with this value; any other value gives UNRECOGNIZED. */
    public static RequestStatus getValueFromInt(int intValue) {
        for (RequestStatus value : values()) {
            if (value.intValue == intValue) {
                return value;
            }
        }
        return UNRECOGNIZED;
    }
}
