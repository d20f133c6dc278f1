/*
 * Carries only the response code for a set-temperature-slope command and builds its 5-byte
 * request. The request holds the opcode, then a 16-bit passcode, then the slope scaled by 1000 as
 * 16 bits, each value written low byte first.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import androidx.annotation.NonNull;

public class CPMCPWR_SetTempSlopePacket extends CPMCPWR_Packet {

    public CPMCPWR_SetTempSlopePacket(CPMCPWR_RspCode responseCode) {
        super(Type.CPMCPWR_SetTempSlopePacket, responseCode);
    }

    @Override
    public String toString() {
        return "CPMCPWR_SetTempSlopePacket [" + getRspCode() + "]";
    }

    /**
     * @param slope float, encoded as <tt>slope * 1000</tt>
     * @param passcode int
     * @return encoded packet
     */
    @NonNull
    public static byte[] encodeRequest(float slope, int passcode) {
        // The cast truncates toward zero, so slope 2.5 becomes 2500 (0x09C4) and is sent as 0xC4
        // then 0x09. Values outside 16 bits lose their upper bits.
        int ssSlope = (int) (slope*1000.0);
        byte[] data = new byte[5];
        data[0] = CPMCPW_OpCode.SET_TEMP_SLOPE.getCode();
        data[1] = (byte) passcode;
        data[2] = (byte) (passcode >> 8);
        data[3] = (byte) ssSlope;
        data[4] = (byte) (ssSlope >> 8);
        return data;
    }

}
