// Stand-in for the ANT+ plugin library enum of the same name: flags a plugin sets on an event.
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum EventFlag {
    UNRECOGNIZED_FLAG_PRESENT(1);

    private final int intValue;

    EventFlag(int intValue) {
        this.intValue = intValue;
    }

    public int getIntValue() {
        return intValue;
    }

    /** The constant with this value; any other value gives UNRECOGNIZED_FLAG_PRESENT. */
    public static EventFlag getValueFromInt(int intValue) {
        for (EventFlag value : values()) {
            if (value.intValue == intValue) {
                return value;
            }
        }
        return UNRECOGNIZED_FLAG_PRESENT;
    }
}
