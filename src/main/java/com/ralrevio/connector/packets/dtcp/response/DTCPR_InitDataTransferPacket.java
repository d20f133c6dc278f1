/*
 * Response type for an Init Data Transfer exchange that keeps the response code from
 * DTCPR_Packet.create. Its encoder builds the seven-byte command that announces a display
 * configuration by its length and CRC-16 before the data is sent.
 */
package com.ralrevio.connector.packets.dtcp.response;

import androidx.annotation.NonNull;

import com.ralrevio.connector.data.BTLEDataStream;
import com.ralrevio.connector.packets.Packet;

/**
 * Represents the decoded DTCP Response packet for an Init Data Transfer message.
 */
public class DTCPR_InitDataTransferPacket extends DTCPR_Packet {

    public DTCPR_InitDataTransferPacket(byte[] pData, @NonNull DTCPR_RspCode rspCode) {
        super(Packet.Type.DTCPR_InitDataTransferPacket, rspCode);
    }

    // ////////////////////////////////////////////////////////////////////
    //
    // Implements Object
    //
    // ////////////////////////////////////////////////////////////////////

    @Override
    public String toString() {
        return "DTCPR_InitDataTransferPacket [getRspCode()=" + getRspCode() + "]";
    }

    // ///////////////////////////////////////////////////////////////////
    //
    // encodeRequest
    //
    // ///////////////////////////////////////////////////////////////////

    public static byte[] encodeRequest(byte[] displayConfigurationBytes) {
        // The checksum comes from BTLEDataStream.computeCRC16 over the whole configuration array.
        int crc = BTLEDataStream.computeCRC16(displayConfigurationBytes);

        byte[] data = new byte[7];
        // 0x03 equals DTCP_OpCode.INIT_DATA_TRANSFER.
        data[0] = 0x03;                                                 // opCode
        data[1] = 0x01;                                                 // CRC Mode
        assert displayConfigurationBytes != null;
        // Length goes out as 16 bits, low byte first, so 300 bytes (0x012C) gives 0x2C, 0x01.
        // Longer arrays lose bits above 16: 70000 (0x11170) is sent as 0x1170.
        data[2] = (byte)(displayConfigurationBytes.length & 0xff);      // ObjectLengthA
        data[3] = (byte)(displayConfigurationBytes.length >> 8 & 0xff); // ObjectLengthB
        data[4] = (byte)(crc & 0xff);                                   // CRCA
        // The byte cast keeps only bits 8 to 15, matching the masked length bytes above.
        data[5] = (byte)(crc >> 8);                                 // CRCB
        data[6] = 0x02;                                                                 // Command ID

        return data;
    }
}
