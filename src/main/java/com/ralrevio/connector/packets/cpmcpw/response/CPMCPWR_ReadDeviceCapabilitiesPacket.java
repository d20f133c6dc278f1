/*
 * Decodes a read-capabilities reply into one unsigned 16-bit capability value, and builds the
 * three-byte request: the opcode, then the passcode low byte first.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.common.codecs.Decode;

public class CPMCPWR_ReadDeviceCapabilitiesPacket extends CPMCPWR_Packet {

    private final int deviceCapabilities; // uint16

    public CPMCPWR_ReadDeviceCapabilitiesPacket(CPMCPWR_RspCode responseCode, byte[] pData) {
        super(Type.CPMCPWR_ReadDeviceCapabilitiesPacket, responseCode);
        int i = WCPMCP_RESPONSE_PARAMS_OFFSET;

        // Only a SUCCESS reply is parsed, and it needs five bytes. Otherwise the value is -1,
        // which no uint16 can equal, so -1 means no capabilities were read.
        if (responseCode.success()) {
            deviceCapabilities = Decode.uint16(pData[i++], pData[i++]);
        } else {
            deviceCapabilities = -1;
        }
    }

    public int getDeviceCapabilities() {
        return deviceCapabilities;
    }

    @Override
    public String toString() {
        return "CPMCPWR_ReadDeviceCapabilitiesPacket [deviceCapabilities=" + deviceCapabilities + "]";
    }

    public static byte[] encodeRequest(int pPasscode) {
        byte[] rv = new byte[3];
        int i = 0;
        rv[i++] = CPMCPW_OpCode.READ_DEVICE_CAPABILITIES.getCode();
        rv[i++] = (byte) pPasscode;
        rv[i++] = (byte) (pPasscode >> 8);

        return rv;
    }

}
