// Stand-in for the ANT client library class of the same name: the extended data that follows the
// 8 payload bytes of a received data message. A flag byte says which parts follow, in this order:
// channel ID (0x80, 4 bytes), RSSI (0x40, 3 bytes), RX timestamp (0x20, 2 bytes).
package com.dsi.ant.message;

public final class ExtendedData {

    public static final int BITMASK_CHANNEL_ID = 0x80;
    public static final int BITMASK_RSSI = 0x40;
    public static final int BITMASK_TIMESTAMP = 0x20;

    private final ChannelId channelId;
    private final Rssi rssi;
    private final Integer timestamp;

    /** Decodes the flag byte at {@code offset} and the parts that follow it. */
    public ExtendedData(byte[] data, int offset) {
        int flags = data[offset] & 0xFF;
        int pos = offset + 1;
        if ((flags & BITMASK_CHANNEL_ID) != 0) {
            channelId = new ChannelId(data, pos);
            pos += ChannelId.SIZE_CHANNEL_ID;
        } else {
            channelId = null;
        }
        if ((flags & BITMASK_RSSI) != 0) {
            rssi = new Rssi(data, pos);
            pos += Rssi.SIZE_RSSI;
        } else {
            rssi = null;
        }
        timestamp = (flags & BITMASK_TIMESTAMP) != 0 ? (int) MessageUtils.numberFromBytes(data, pos, 2) : null;
    }

    public boolean hasChannelId() {
        return channelId != null;
    }

    /** Null when the message carries no channel ID. */
    public ChannelId getChannelId() {
        return channelId;
    }

    public boolean hasRssi() {
        return rssi != null;
    }

    /** Null when the message carries no RSSI. */
    public Rssi getRssi() {
        return rssi;
    }

    /** RX timestamp in 1/32768 s, or null. */
    public Integer getRxTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        return "Extended data: " + channelId + ", " + rssi + ", timestamp=" + timestamp;
    }
}
