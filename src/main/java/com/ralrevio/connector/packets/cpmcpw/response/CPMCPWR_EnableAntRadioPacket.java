/*
 * Holds the response code of an enable-ANT-radio command and builds its two-byte request: the
 * opcode, then 0x01 to enable or 0x00 to disable.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

public class CPMCPWR_EnableAntRadioPacket extends CPMCPWR_Packet {

    public CPMCPWR_EnableAntRadioPacket(CPMCPWR_RspCode responseCode) {
        super(Type.CPMCPWR_EnableAntRadioPacket, responseCode);
    }

    @Override
    public String toString() {
        return "CPMCPWR_EnableAntRadioPacket [getRspCode()=" + getRspCode() + "]";
    }

    public static byte[] encodeRequest(boolean pEnable) {
        byte[] rv = new byte[2];
        int i = 0;
        rv[i++] = CPMCPW_OpCode.ENABLE_ANT_RADIO.getCode();
        rv[i++] = (byte) (pEnable ? 0x01 : 0x00);

        return rv;
    }
}
