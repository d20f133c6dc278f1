/*
 * Holds the peripheral's reply to END_TRANSFER, and builds the three-byte request that closes a
 * transfer with a 16-bit checksum.
 */
package com.ralrevio.connector.packets.dtcp.response;

public class DTCPR_EndTransferPacket extends DTCPR_Packet {

    public DTCPR_EndTransferPacket(byte[] pData, RspCode rspCode) {
        super(Type.DTCPR_EndTransferPacket, rspCode);
    }

    @Override public String toString() {
        return "DTCPR_EndTransferPacket [getRspCode()=" + getRspCode() + "]";
    }

    // ENCODER /////////////////////////////////////////////////////////////////////////////////////

    public static byte[] encodeRequest(int crc) {
        byte data[] = new byte[3];

        data[0] = DTCP_OpCode.END_TRANSFER.getCode();
        // Only the low 16 bits of crc are sent, least significant first. For example, crc 0x1234
        // encodes as {0x07, 0x34, 0x12}.
        data[1] = (byte) crc;               // lsb
        data[2] = (byte) (crc >> 8);        // msb

        return data;
    }
}
