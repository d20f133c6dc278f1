/*
 * Decodes the brake strength factor the trainer reports in a read reply, and builds the one-byte
 * read request.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class CPMCPWR_ReadBrakeStrengthFactorPacket extends CPMCPWR_Packet {

    final double reportedBrakeStrengthFactor;

    protected CPMCPWR_ReadBrakeStrengthFactorPacket(@NonNull CPMCPWR_RspCode rspCode, @NonNull Decoder d) {
        super(Packet.Type.CPMCPWR_ReadBrakeStrengthFactorPacket, rspCode);

        // The wire value is an unsigned 16-bit count of thousandths, so 1250 becomes a factor of
        // 1.25; it is read whatever the response code says.
        int usBrakeStrengthPercent = d.uint16();
        reportedBrakeStrengthFactor = usBrakeStrengthPercent / 1000.0;
    }

    @Override
    public String toString() {
        return "CPMCPWR_ReadBrakeStrengthFactorPacket [getRspCode()=" + getRspCode() + ": " + reportedBrakeStrengthFactor + "]";
    }

    public static byte encodeRequest() {
        return CPMCPW_Packet.CPMCPW_OpCode.TRAINER_READ_BRAKE_STRENGTH_FACTOR.getCode();
    }

    public double getReportedBrakeStrengthFactor() {
        return reportedBrakeStrengthFactor;
    }
}
