/*
 * Reads the device capability word: the request is the opcode plus a 16-bit value sent low byte
 * first, and a successful reply yields one unsigned 16-bit field.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.common.codecs.Decoder;

public class CPMCPWR_ReadDeviceCapabilitiesPacket extends CPMCPWR_Packet {

    private final int deviceCapabilities;

    public CPMCPWR_ReadDeviceCapabilitiesPacket(CPMCPWR_RspCode responseCode, Decoder decoder) {
        super(Type.CPMCPWR_ReadDeviceCapabilitiesPacket, responseCode);
        // A failed read is marked with -1, which lies outside the unsigned 16-bit range that a
        // successful read produces.
        if (responseCode.success()) {
            this.deviceCapabilities = decoder.uint16();
        } else {
            this.deviceCapabilities = -1;
        }
    }

    public int getDeviceCapabilities() {
        return deviceCapabilities;
    }

    @Override
    public String toString() {
        return "CPMCPWR_ReadDeviceCapabilitiesPacket [deviceCapabilities=" + deviceCapabilities + "]";
    }

    //=========================================================================

    public static byte[] encodeRequest(int iosSN) {
        byte[] data = new byte[3];
        data[0] = CPMCPW_OpCode.READ_DEVICE_CAPABILITIES.getCode();
        // The value is sent little-endian, so 0x0102 goes out as 0x02 then 0x01.
        data[1] = (byte) iosSN;
        data[2] = (byte) (iosSN >> 8);
        return data;
    }
}
