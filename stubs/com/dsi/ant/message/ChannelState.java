// Stand-in for the ANT client library enum of the same name: the state field of a channel status
// message.
package com.dsi.ant.message;

public enum ChannelState {
    UNASSIGNED(0), ASSIGNED(1), SEARCHING(2), TRACKING(3), INVALID(-1);

    private final int rawValue;

    ChannelState(int rawValue) {
        this.rawValue = rawValue;
    }

    public int getRawValue() {
        return rawValue;
    }

    public static ChannelState create(int rawValue) {
        for (ChannelState state : values()) {
            if (state.rawValue == rawValue) {
                return state;
            }
        }
        return INVALID;
    }
}
