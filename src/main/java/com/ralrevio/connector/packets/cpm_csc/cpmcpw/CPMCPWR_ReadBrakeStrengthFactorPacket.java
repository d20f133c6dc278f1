/*
 * Holds the brake strength factor reported in reply to a read request, which is only the op code
 * byte.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class CPMCPWR_ReadBrakeStrengthFactorPacket extends CPMCPWR_Packet {

    final double reportedBrakeStrengthFactor;

    protected CPMCPWR_ReadBrakeStrengthFactorPacket(@NonNull CPMCPWR_RspCode rspCode, @NonNull Decoder d) {
        super(Packet.Type.CPMCPWR_ReadBrakeStrengthFactorPacket, rspCode);

        // Only a successful response carries the 16-bit value, in thousandths, so 1500 becomes
        // 1.5; otherwise nothing is read and the factor is -1.
        if (success()) {
            int usBrakeStrengthPercent = d.uint16();
            reportedBrakeStrengthFactor = (double) usBrakeStrengthPercent / 1000.0d;
        } else {
            reportedBrakeStrengthFactor = -1;
        }
    }

    @Override
    public String toString() {
        return "CPMCPWR_ReadBrakeStrengthFactorPacket [getRspCode()=" + getRspCode() + ": " +
                reportedBrakeStrengthFactor + "]";
    }

    public static byte encodeRequest() {
        return CPMCPW_OpCode.TRAINER_READ_BRAKE_STRENGTH_FACTOR.getCode();
    }

    public double getReportedBrakeStrengthFactor() {
        return reportedBrakeStrengthFactor;
    }
}
