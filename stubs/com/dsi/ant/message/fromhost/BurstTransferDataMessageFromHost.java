// Stand-in for the ANT client library class of the same name: one 8-byte burst packet from the
// host, content [sequence number (high 3 bits) | channel (low 5 bits), payload].
package com.dsi.ant.message.fromhost;

import com.dsi.ant.message.MessageUtils;

public final class BurstTransferDataMessageFromHost extends DataMessageFromHost {

    private final int sequenceNumber;
    private final byte[] payload;

    /** {@code sequenceAndChannel} is the first content byte; its high 3 bits are the sequence number. */
    public BurstTransferDataMessageFromHost(int sequenceAndChannel, byte[] payload) {
        if (payload.length != LENGTH_STANDARD_PAYLOAD) {
            throw new IllegalArgumentException("Payload must be " + LENGTH_STANDARD_PAYLOAD + " bytes");
        }
        this.sequenceNumber = MessageUtils.numberFromBits(sequenceAndChannel, 0xE0, 5);
        this.payload = payload.clone();
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    @Override
    public byte[] getPayload() {
        return payload.clone();
    }

    @Override
    public byte[] getMessageContent(int channelNumber, int networkNumber) {
        byte[] content = new byte[OFFSET_PAYLOAD_START + LENGTH_STANDARD_PAYLOAD];
        content[0] = (byte) ((sequenceNumber << 5) | (channelNumber & 0x1F));
        System.arraycopy(payload, 0, content, OFFSET_PAYLOAD_START, LENGTH_STANDARD_PAYLOAD);
        return content;
    }

    @Override
    public MessageFromHostType getMessageType() {
        return MessageFromHostType.BURST_TRANSFER_DATA;
    }
}
