// Stand-in for the ANT client library enum of the same name: why no ANT channel could be acquired.
package com.dsi.ant.channel;

public enum ChannelNotAvailableReason {
    UNKNOWN(-1),
    ALL_CHANNELS_IN_USE(1),
    NETWORK_NOT_AVAILABLE(2),
    SERVICE_INITIALIZING(3),
    NO_ADAPTERS_EXIST(4),
    RELEASE_PROCESSING(5),
    ANT_DISABLED_AIRPLANE_MODE_ON(6);

    private final int rawValue;

    ChannelNotAvailableReason(int rawValue) {
        this.rawValue = rawValue;
    }

    public int getRawValue() {
        return rawValue;
    }

    public static ChannelNotAvailableReason create(int rawValue) {
        for (ChannelNotAvailableReason reason : values()) {
            if (reason.rawValue == rawValue) {
                return reason;
            }
        }
        return UNKNOWN;
    }
}
