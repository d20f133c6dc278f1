/*
 * Encodes the two-byte request that switches the ANT radio on or off, and wraps the reply, which
 * holds just the response code.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

public class CPMCPWR_EnableAntRadioPacket extends CPMCPWR_Packet {

    public CPMCPWR_EnableAntRadioPacket(CPMCPWR_RspCode responseCode) {
        super(Type.CPMCPWR_EnableAntRadioPacket, responseCode);
    }

    @Override
    public String toString() {
        return "CPMCPWR_EnableAntRadioPacket [getRspCode()=" + getRspCode() + "]";
    }

    //=========================================================================

    public static byte[] encodeRequest(boolean on) {
        byte[] data = new byte[2];
        data[0] = CPMCPW_OpCode.ENABLE_ANT_RADIO.getCode();
        // The second byte is the flag: 1 turns the radio on and 0 turns it off.
        data[1] = (byte) (on ? 0x01 : 0x00);
        return data;
    }
}
