// Stand-in for the ANT client library class of the same name: an 8-byte ACKNOWLEDGED_DATA message from the
// host, content [channel, payload].
package com.dsi.ant.message.fromhost;

public final class AcknowledgedDataMessageFromHost extends DataMessageFromHost {

    private final byte[] payload;

    public AcknowledgedDataMessageFromHost(byte[] payload) {
        if (payload.length != LENGTH_STANDARD_PAYLOAD) {
            throw new IllegalArgumentException("Payload must be " + LENGTH_STANDARD_PAYLOAD + " bytes");
        }
        this.payload = payload.clone();
    }

    @Override
    public byte[] getPayload() {
        return payload.clone();
    }

    @Override
    public byte[] getMessageContent(int channelNumber, int networkNumber) {
        byte[] content = new byte[OFFSET_PAYLOAD_START + LENGTH_STANDARD_PAYLOAD];
        content[0] = (byte) channelNumber;
        System.arraycopy(payload, 0, content, OFFSET_PAYLOAD_START, LENGTH_STANDARD_PAYLOAD);
        return content;
    }

    @Override
    public MessageFromHostType getMessageType() {
        return MessageFromHostType.ACKNOWLEDGED_DATA;
    }
}
