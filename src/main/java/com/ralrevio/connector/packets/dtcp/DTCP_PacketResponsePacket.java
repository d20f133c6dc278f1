/*
 * Reads the sequence number that a data transfer control point response acknowledges, so a sender
 * can match it to the packet it sent.
 */
package com.ralrevio.connector.packets.dtcp;

import androidx.annotation.NonNull;

/**
 * Acknowledges a packet sent on the data transfer control point. Byte 0 (after the op code) is
 * the sequence of the acknowledged packet, so pData must hold at least one byte.
 */
public class DTCP_PacketResponsePacket extends DTCP_Packet {

    private static final int RESPONSE_SEQUENCE_OFFSET = 0;

    private final byte sequence;

    public DTCP_PacketResponsePacket(@NonNull byte[] pData) {
        super(Type.DTCP_PacketResponsePacket);
        // An empty array throws ArrayIndexOutOfBoundsException here.
        sequence = pData[RESPONSE_SEQUENCE_OFFSET];
    }

    /**
     * Kept as a signed byte, so a sequence of 200 reads as -56; compare it as a byte, or mask it
     * with 0xFF to get 0..255.
     */
    public byte getSequence() {
        return sequence;
    }

    @Override
    public String toString() {
        return "DTCP_PacketResponsePacket [sequence=" + sequence + "]";
    }
}
