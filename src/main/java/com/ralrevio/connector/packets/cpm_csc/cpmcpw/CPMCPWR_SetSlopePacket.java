/*
 * Holds the response code of a set-slope reply, and statically encodes the five-byte request: an
 * opcode, then the control pass code, then the slope scaled by 1000, with each 16-bit field sent
 * low byte first.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.connector.util.WFUtility;

/**
 * CPM CPW Response packet. (Response to set slope request)
 */
public class CPMCPWR_SetSlopePacket extends CPMCPWR_Packet {

    public CPMCPWR_SetSlopePacket(CPMCPWR_RspCode responseCode) {
        super(Type.CPMCPWR_SetSlopePacket, responseCode);
    }

    @Override
    public String toString() {
        return "CPMCPWR_SetSlopePacket [" + getRspCode() + "]";
    }

    public static byte[] encodeRequest(float slope, int controlPassCode) {
        // A slope of 2.5 becomes 2500, or 0x09C4, which is sent as 0xC4 and then 0x09; anything
        // finer than 0.001 is truncated.
        int slope_raw = WFUtility.USHORT((int) (slope * 1000));
        byte[] buffer = new byte[5];
        buffer[0] = CPMCPW_OpCode.SET_SLOPE.getCode();
        buffer[1] = (byte) controlPassCode;
        buffer[2] = (byte) (controlPassCode >> 8);
        buffer[3] = (byte) slope_raw;
        buffer[4] = (byte) (slope_raw >> 8);
        return buffer;
    }
}
