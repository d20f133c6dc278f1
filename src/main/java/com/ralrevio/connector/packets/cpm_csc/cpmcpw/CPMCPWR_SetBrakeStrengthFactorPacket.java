/*
 * Builds a request to set the brake strength factor and decodes the reply, which on success echoes
 * the factor the trainer now reports. Both directions use the same unsigned 16-bit thousandths
 * encoding.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.connector.packets.Packet;

public class CPMCPWR_SetBrakeStrengthFactorPacket extends CPMCPWR_Packet {

    final double reportedBrakeStrengthFactor;

    public CPMCPWR_SetBrakeStrengthFactorPacket(CPMCPWR_RspCode rspCode,  Decoder d) {
        super(Packet.Type.CPMCPWR_SetBrakeStrengthFactorPacket, rspCode);

        if (success()) {
            int usBrakeStrengthPercent = d.uint16();
            reportedBrakeStrengthFactor = usBrakeStrengthPercent / 1000.0;
        } else {
            // -1 marks a failed reply, which carries no factor.
            reportedBrakeStrengthFactor = -1;
        }
    }

    @Override
    public String toString() {
        return "CPMCPWR_SetBrakeStrengthFactorPacket [getRspCode()=" + getRspCode() + ": " + reportedBrakeStrengthFactor + "]";
    }

    public static byte[] encodeReq(double brakeFactor) {
        // The factor is truncated, not rounded, so 1.2345 becomes 1234, which the reply decodes
        // back as 1.234.
        int usBrakeStrengthPercent = (int)(brakeFactor * 1000);
        Encoder e = new Encoder();
        e.uint8(CPMCPW_Packet.CPMCPW_OpCode.TRAINER_SET_BRAKE_STRENGTH_FACTOR.getCode());
        e.uint16(usBrakeStrengthPercent);
        return e.toByteArray();
    }

    public double getReportedBrakeStrengthFactor() {
        return reportedBrakeStrengthFactor;
    }
}
