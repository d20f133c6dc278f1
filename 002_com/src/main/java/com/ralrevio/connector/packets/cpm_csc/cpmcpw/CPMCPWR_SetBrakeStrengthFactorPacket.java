/*
 * Builds the request bytes that set a trainer's brake strength factor and represents the reply,
 * which carries only the response code passed to the base class.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;

public class CPMCPWR_SetBrakeStrengthFactorPacket extends CPMCPWR_Packet {
    public CPMCPWR_SetBrakeStrengthFactorPacket(CPMCPWR_RspCode rspCode, Decoder decoder) {
        super(Type.CPMCPWR_SetBrakeStrengthFactorPacket, rspCode);
    }

    @Override
    public String toString() {
        return "CPMCPWR_SetModeStdPacket [getRspCode()=" + getRspCode() + "]";
    }

    //=========================================================================

    public static byte[] encodeReq(int brakeFactor) {
        // The factor is scaled by 1000, so a factor of 2 becomes 2000 ticks, which are written
        // after the opcode byte.
        int ticks = (int) (1000.0 * brakeFactor);

        Encoder encoder = new Encoder();
        encoder.uint8(CPMCPW_OpCode.TRAINER_SET_BRAKE_STRENGTH_FACTOR.getCode());
        encoder.uint16(ticks);

        return encoder.toByteArray();
    }
}
