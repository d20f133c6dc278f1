// Stand-in for the ANT client library enum of the same name: why the ANT Radio Service refused or
// failed a channel command.
package com.dsi.ant.channel;

public enum AntCommandFailureReason {
    UNKNOWN(-1),
    CHANNEL_RESPONSE(1),
    INVALID_REQUEST(2),
    IO_ERROR(3),
    TRANSFER_IN_PROGRESS(4),
    TRANSFER_FAILED(5),
    CANCELLED(6),
    CHANNEL_RELEASING(7),
    BACKGROUND_SCAN_IN_USE(8);

    private final int rawValue;

    AntCommandFailureReason(int rawValue) {
        this.rawValue = rawValue;
    }

    public int getRawValue() {
        return rawValue;
    }

    public static AntCommandFailureReason create(int rawValue) {
        for (AntCommandFailureReason reason : values()) {
            if (reason.rawValue == rawValue) {
                return reason;
            }
        }
        return UNKNOWN;
    }
}
