/*
 * Represents the device's reply to an assign-device-info command, which carries only the response
 * code, and builds the matching request. The request is a nine-byte frame: the opcode byte, then
 * the passcode, ANT id and serial number, each written least significant byte first.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

public class CPMCPWR_AssignDeviceInfoPacket extends CPMCPWR_Packet {

    public CPMCPWR_AssignDeviceInfoPacket(CPMCPWR_RspCode responseCode) {
        super(Type.CPMCPWR_AssignDeviceInfoPacket, responseCode);
    }

    @Override
    public String toString() {
        return "CPMCPWR_AssignDeviceInfoPacket [" + getRspCode() + "]";
    }

    /**
     * Only the low 16 bits of pPasscode and antId and the low 32 bits of serialNumber are sent,
     * because the shifts and byte casts drop any higher bits; for example, antId 0x1234 is written
     * as 0x34, 0x12.
     */
    public static byte[] encodeRequest(int pPasscode, int antId, long serialNumber) {
        byte[] rv = new byte[9]; 
        int i = 0;
        rv[i++] = CPMCPW_OpCode.ASSIGN_DEVICE_INFO.getCode();
        rv[i++] = (byte) pPasscode;
        rv[i++] = (byte) (pPasscode >> 8);
        rv[i++] = (byte) antId;
        rv[i++] = (byte) (antId >> 8);
        rv[i++] = (byte) serialNumber;
        rv[i++] = (byte) (serialNumber >> 8);
        rv[i++] = (byte) (serialNumber >> 16);
        rv[i++] = (byte) (serialNumber >> 24);
        
        return rv;
    }
}
