package com.ralrevio.connector.packets.firmware;

/**
 * The FCP_PacketResponsePacket is received on the Firmware Control Point characteristic.<br> <br> A FCP_PacketResponsePacket is in response to a {@link
 * FCPC_Packet} with FCPC_Packet.wantsResponse() == true.
 */
public class FCP_PacketResponsePacket extends FCP_Packet {

    protected static final byte
        WF_WFCP_RESPONSE_SEQUENCE_OFFSET = 0;

    private final byte sequence;

    public FCP_PacketResponsePacket(byte[] pData) {
        super(Type.FCP_PacketResponsePacket);
        // Byte 0 is the sequence, so pData must hold at least one byte or this throws
        // ArrayIndexOutOfBoundsException.
        sequence = pData[WF_WFCP_RESPONSE_SEQUENCE_OFFSET];
    }

    public byte getSequence() {
        return sequence;
    }

    @Override public String toString() {
        return "FCP_PacketResponsePacket [sequence=" + sequence + "]";
    }
}
