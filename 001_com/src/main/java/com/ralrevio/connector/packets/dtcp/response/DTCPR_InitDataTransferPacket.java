/*
 * Holds the peripheral's reply to INIT_DATA_TRANSFER, and builds the seven-byte request that
 * announces a payload's length and CRC16 before the data is sent.
 */
package com.ralrevio.connector.packets.dtcp.response;

import com.ralrevio.connector.data.BTLEDataStream;

public class DTCPR_InitDataTransferPacket extends DTCPR_Packet {

    public DTCPR_InitDataTransferPacket(byte[] pData, RspCode rspCode) {
        super(Type.DTCPR_InitDataTransferPacket, rspCode);
    }

    @Override public String toString() {
        return "DTCPR_InitDataTransferPacket [getRspCode()=" + getRspCode() + "]";
    }

    // ENCODER /////////////////////////////////////////////////////////////////////////////////////

    public static byte[] encodeRequest(byte[] displayConfigurationBytes) {
        // The CRC covers the whole array, so the bytes sent later must match this array exactly.
        int crc = BTLEDataStream.computeCRC16(displayConfigurationBytes);

        byte data[] = new byte[7];
        data[0] = DTCP_OpCode.INIT_DATA_TRANSFER.getCode();
        data[1] = 1;
        // The length goes out as 16 bits, least significant first. For example, a 300-byte payload
        // gives 0x2C, 0x01.
        data[2] = (byte) (displayConfigurationBytes.length & 0xff);         // length - lsb
        data[3] = (byte) ((displayConfigurationBytes.length >> 8) & 0xff);  // length - msb
        data[4] = (byte) crc;               // crc - lsb
        data[5] = (byte) (crc >> 8);        // crc - msb
        data[6] = 2;

        return data;
    }
}
