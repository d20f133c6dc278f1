/*
 * Decodes a read-device-info reply into a 32-bit serial number and a 16-bit ANT id for
 * BikeTrainer.DeviceInfo. It also builds the request: the opcode followed by the 16-bit passcode,
 * low byte first.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.connector.capabilities.BikeTrainer;
import com.ralrevio.connector.util.Convert;

public class CPMCPWR_ReadDeviceInfoPacket extends CPMCPWR_Packet implements BikeTrainer.DeviceInfo {

    private final long serialNumber; // uint32
    private final int antId; // uint16

    public CPMCPWR_ReadDeviceInfoPacket(CPMCPWR_RspCode responseCode, byte[] pData) {
        super(Type.CPMCPWR_ReadDeviceInfoPacket, responseCode);
        int i = WCPMCP_RESPONSE_PARAMS_OFFSET;

        // The serial number fills bytes 3 to 6 and the ANT id bytes 7 to 8. Both are read whatever
        // the response code, so pData must hold nine bytes.
        serialNumber = Convert.decode4Bytes(pData[i++], pData[i++], pData[i++], pData[i++]);
        antId = Convert.decode2Bytes(pData[i++], pData[i++]);
    }

    public static byte[] encodeRequest(int pPasscode) {
        byte[] rv = new byte[3];
        int i = 0;
        rv[i++] = CPMCPW_OpCode.READ_DEVICE_INFO.getCode();
        rv[i++] = (byte) pPasscode;
        rv[i++] = (byte) (pPasscode >> 8);

        return rv;
    }

    @Override
    public long getSerialNumber() {
        return serialNumber;
    }

    @Override
    public int getAntId() {
        return antId;
    }

    @Override
    public String toString() {
        return "CPMCPWR_ReadDeviceInfoPacket [serialNumber=" + serialNumber + ", antId=" + antId + "]";
    }

}
