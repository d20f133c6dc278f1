// Stand-in for the ANT+ plugin library enum of the same name: the state of an ANT-FS session.
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum AntFsState {
    IDLE(0),
    LINK_REQUESTING_LINK(100),
    AUTHENTICATION(200),
    AUTHENTICATION_REQUESTING_PAIRING(201),
    TRANSPORT_IDLE(300),
    TRANSPORT_DOWNLOADING(301),
    UNRECOGNIZED(-1);

    private final int intValue;

    AntFsState(int intValue) {
        this.intValue = intValue;
    }

    public int getIntValue() {
        return intValue;
    }

    /** The constant with this value; any other value gives UNRECOGNIZED. */
    public static AntFsState getValueFromInt(int intValue) {
        for (AntFsState value : values()) {
            if (value.intValue == intValue) {
                return value;
            }
        }
        return UNRECOGNIZED;
    }
}
