// Stand-in for the ANT+ plugin library enum of the same name: the outcome of an ANT-FS request.
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum AntFsRequestStatus {
    SUCCESS(0),
    FAIL_ALREADY_BUSY_EXTERNAL(-10),
    FAIL_DEVICE_COMMUNICATION_FAILURE(-40),
    FAIL_DEVICE_TRANSMISSION_LOST(-41),
    FAIL_AUTHENTICATION_REJECTED(-70),
    FAIL_NO_DATA(-80),
    FAIL_PLUGINS_SERVICE_VERSION(-61),
    FAIL_OTHER(-20),
    UNRECOGNIZED(-1);

    private final int intValue;

    AntFsRequestStatus(int intValue) {
        this.intValue = intValue;
    }

    public int getIntValue() {
        return intValue;
    }

    /** The constant with this value; any other value gives UNRECOGNIZED. */
    public static AntFsRequestStatus getValueFromInt(int intValue) {
        for (AntFsRequestStatus value : values()) {
            if (value.intValue == intValue) {
                return value;
            }
        }
        return UNRECOGNIZED;
    }
}
