// Stand-in for the ANT client library enum of the same name: channel types as ANT's assign
// channel message codes them.
package com.dsi.ant.message;

public enum ChannelType {
    BIDIRECTIONAL_SLAVE(0x00),
    BIDIRECTIONAL_MASTER(0x10),
    SHARED_BIDIRECTIONAL_SLAVE(0x20),
    SHARED_BIDIRECTIONAL_MASTER(0x30),
    SLAVE_RECEIVE_ONLY(0x40),
    MASTER_TRANSMIT_ONLY(0x50),
    UNKNOWN(0xFFFF);

    private final int rawValue;

    ChannelType(int rawValue) {
        this.rawValue = rawValue;
    }

    public int getRawValue() {
        return rawValue;
    }

    public static ChannelType create(int rawValue) {
        for (ChannelType type : values()) {
            if (type.rawValue == rawValue) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
