/*
 * Response type for an End Transfer exchange that keeps only the response code DTCPR_Packet.create
 * parsed. It also has an encoder for the three-byte end-transfer command that carries a 16-bit
 * checksum.
 */
package com.ralrevio.connector.packets.dtcp.response;

import androidx.annotation.NonNull;

import com.ralrevio.connector.packets.Packet;

/**
 * Represents the decoded DTCP Response packet for an End Transfer message.
 */
public class DTCPR_EndTransferPacket extends DTCPR_Packet {

    public DTCPR_EndTransferPacket(byte[] pData, @NonNull DTCPR_RspCode rspCode) {
        super(Packet.Type.DTCPR_EndTransferPacket, rspCode);
    }

    // ////////////////////////////////////////////////////////////////////
    //
    // Implements Object
    //
    // ////////////////////////////////////////////////////////////////////

    @Override
    public String toString() {
        return "DTCPR_EndTransferPacket [getRspCode()=" + getRspCode() + "]";
    }

    // ///////////////////////////////////////////////////////////////////
    //
    // encodeRequest
    //
    // ///////////////////////////////////////////////////////////////////

    public static byte[] encodeRequest(int crc) {
        // 0x07 equals DTCP_OpCode.END_TRANSFER. The CRC is written low byte first and bits above
        // 16 are dropped, so 0xBEEF yields {0x07, 0xEF, 0xBE}.
        byte[] data = new byte[3];
        data[0] = 0x07;                         // opCode
        data[1] = (byte)(crc & 0xff);           // CRCA
        data[2] = (byte)(crc >> 8 & 0xff);      // CRCB

        return data;
    }
}
