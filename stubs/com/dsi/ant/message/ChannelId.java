// Stand-in for the ANT client library class of the same name: the channel ID of an ANT channel
// (device number, device type with its pairing bit, transmission type) and its 4-byte encoding.
package com.dsi.ant.message;

public final class ChannelId {

    public static final int SIZE_CHANNEL_ID = 4;
    private static final int BITMASK_PAIRING = 0x80;

    private final int deviceNumber;
    private final int deviceType;
    private final int transmissionType;
    private final boolean pair;

    public ChannelId(int deviceNumber, int deviceType, int transmissionType) {
        this(deviceNumber, deviceType, transmissionType, false);
    }

    public ChannelId(int deviceNumber, int deviceType, int transmissionType, boolean pair) {
        if (!MessageUtils.inRange(deviceNumber, 0, 0xFFFF) || !MessageUtils.inRange(deviceType, 0, 0x7F)
                || !MessageUtils.inRange(transmissionType, 0, 0xFF)) {
            throw new IllegalArgumentException("Channel ID out of range");
        }
        this.deviceNumber = deviceNumber;
        this.deviceType = deviceType;
        this.transmissionType = transmissionType;
        this.pair = pair;
    }

    /** Decodes the 4 bytes at {@code offset}: device number (LSB first), device type, transmission type. */
    public ChannelId(byte[] data, int offset) {
        this((int) MessageUtils.numberFromBytes(data, offset, 2), data[offset + 2] & 0x7F,
                data[offset + 3] & 0xFF, (data[offset + 2] & BITMASK_PAIRING) != 0);
    }

    public int getDeviceNumber() {
        return deviceNumber;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public int getTransmissionType() {
        return transmissionType;
    }

    public boolean getPairingBit() {
        return pair;
    }

    public byte[] getMessageContent() {
        byte[] content = new byte[SIZE_CHANNEL_ID];
        MessageUtils.placeInArray(deviceNumber, content, 2, 0);
        MessageUtils.placeInArray(deviceType | (pair ? BITMASK_PAIRING : 0), content, 2);
        MessageUtils.placeInArray(transmissionType, content, 3);
        return content;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ChannelId)) {
            return false;
        }
        ChannelId other = (ChannelId) o;
        return deviceNumber == other.deviceNumber && deviceType == other.deviceType
                && transmissionType == other.transmissionType && pair == other.pair;
    }

    @Override
    public int hashCode() {
        return (deviceNumber << 16) ^ (deviceType << 8) ^ transmissionType ^ (pair ? 0x8000000 : 0);
    }

    @Override
    public String toString() {
        return "Channel ID: Device number=" + deviceNumber + ", Device type=" + deviceType
                + ", Transmission type=" + transmissionType + (pair ? ", pair" : "");
    }
}
