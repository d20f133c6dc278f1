/*
 * Represents the reply to a set-crank-length command, which holds only the response code, and
 * encodes the three-byte command that sets the length.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmsps;

import androidx.annotation.NonNull;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.util.WFUtility;

/**
 * CPM CPS Response to Set Crank Length.
 */
@SuppressWarnings("ConstantConditions")
public class CPMCPSR_SetCrankLengthPacket extends CPMCPSR_Packet {

    public CPMCPSR_SetCrankLengthPacket(int rspCode) {
        super(Packet.Type.CPMCPSR_SetCrankLengthPacket, rspCode);
    }

    @Override
    public String toString() {
        return "CPMCPSR_SetCrankLengthPacket" +
               " [getRspCode()=" + getRspCode() +
               "]";
    }

    @NonNull
    public static byte[] encodeRequest(double crankLengthMm) {
        // The length is sent in tenths of a millimetre and truncated: 172.5 gives 1725, or 0x06BD,
        // which the lines below write low byte first as 0xBD, 0x06.
        int crankLengthFixed = WFUtility.USHORT((int) (crankLengthMm * 10));
        byte[] data = new byte[3];
        data[0] = CPMCPS_Packet.CPMCPS_OpCode.SET_CRANK_LENGTH.getCode();
        data[1] = (byte) crankLengthFixed;
        data[2] = (byte) (crankLengthFixed >> 8);
        return data;
    }

}
