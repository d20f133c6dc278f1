/*
 * Holds the response code of a set-rolling-resistance command and builds its three-byte request,
 * which carries the coefficient as a 16-bit fixed-point value.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.connector.util.WFUtility;

public class CPMCPWR_SetRollingResistancePacket extends CPMCPWR_Packet {

    public CPMCPWR_SetRollingResistancePacket(CPMCPWR_RspCode responseCode) {
        super(Type.CPMCPWR_SetRollingResistancePacket, responseCode);
    }

    @Override
    public String toString() {
        return "CPMCPWR_SetRollingResistancePacket [" + getRspCode() + "]";
    }

    /**
     * The coefficient is multiplied by 10000, the int cast truncates it toward zero, and the
     * result goes through WFUtility.USHORT before its low and high bytes are written. For example,
     * 0.004 gives 40, sent as 0x28, 0x00.
     */
    public static byte[] encodeRequest(float pRollingResistanceCoefficient) {
        
        // value should be formatted: float * 10000 and expressed as an unsigned INT16
        
        int crr = WFUtility.USHORT((int) (pRollingResistanceCoefficient * 10000.0f));
        
        byte[] rv = new byte[3];
        int i = 0;
        rv[i++] = CPMCPW_OpCode.TRAINER_SET_CRR_ROLLING_RESISTANCE_COEF.getCode();
        rv[i++] = (byte) crr;
        rv[i++] = (byte) (crr >> 8);

        return rv;
    }
}
