/*
 * Holds the response code of a rolling-resistance reply, and statically encodes the matching
 * three-byte request: an opcode, then the scaled coefficient, low byte first.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.connector.util.WFUtility;

/**
 * CPM CPW Response packet. (Response to set rolling resistance request)
 */
public class CPMCPWR_SetRollingResistancePacket extends CPMCPWR_Packet {

    public CPMCPWR_SetRollingResistancePacket(CPMCPWR_RspCode responseCode) {
        super(Type.CPMCPWR_SetRollingResistancePacket, responseCode);
    }

    @Override
    public String toString() {
        return "CPMCPWR_SetRollingResistancePacket [" + getRspCode() + "]";
    }

    public static byte[] encodeRequest(float rollingResistanceCoefficient) {
        // The coefficient is scaled by 10000 and truncated, so 0.0625 becomes 625, or 0x0271,
        // which is sent as 0x71 and then 0x02.
        int rrc_raw = WFUtility.USHORT((int) (rollingResistanceCoefficient * 10000));
        byte[] bytes = new byte[3];
        bytes[0] = CPMCPW_OpCode.TRAINER_SET_CRR_ROLLING_RESISTANCE_COEF.getCode();
        bytes[1] = (byte) (rrc_raw >> 0);
        bytes[2] = (byte) (rrc_raw >> 8);
        return bytes;
    }
}
