/*
 * Holds the response code of a wind-resistance reply, and statically encodes the three-byte
 * request: an opcode, then the coefficient scaled by 1000, low byte first.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.connector.util.WFUtility;

/**
 * CPM CPW Response packet. (Response to Wind Resistance request)
 */
public class CPMCPWR_SetWindResistancePacket extends CPMCPWR_Packet {

    public CPMCPWR_SetWindResistancePacket(CPMCPWR_RspCode responseCode) {
        super(Type.CPMCPWR_SetWindResistancePacket, responseCode);
    }

    @Override
    public String toString() {
        return "CPMCPWR_SetWindResistancePacket [" + getRspCode() + "]";
    }

    public static byte[] encodeRequest(float windResistanceCoefficient) {
        // A coefficient of 0.5 becomes 500, or 0x01F4, which is sent as 0xF4 and then 0x01; the
        // cast truncates anything finer than 0.001.
        int rrc_raw = WFUtility.USHORT((int) (windResistanceCoefficient * 1000));
        byte[] bytes = new byte[3];
        bytes[0] = CPMCPW_OpCode.TRAINER_SET_C.getCode();
        bytes[1] = (byte) (rrc_raw >> 0);
        bytes[2] = (byte) (rrc_raw >> 8);

        return bytes;
    }
}
