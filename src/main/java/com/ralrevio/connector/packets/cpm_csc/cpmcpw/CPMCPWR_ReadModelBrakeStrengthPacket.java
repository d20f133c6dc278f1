/*
 * Decodes a trainer's reply to a read-model-brake-strength request, and encodes that request. The
 * constructor checks the response code first and reads a scaled uint32 only on success. Other
 * failures leave the value at -1.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

public class CPMCPWR_ReadModelBrakeStrengthPacket extends CPMCPWR_Packet {

    @NonNull
    private static final Logger L = new Logger("CPMCPWR_ReadModelBrakeStrengthPacket");

    private final double reportedModelBrakeStrength;

    protected CPMCPWR_ReadModelBrakeStrengthPacket(@NonNull CPMCPWR_RspCode rspCode, @NonNull Decoder d) {
        super(Packet.Type.CPMCPWR_ReadModelBrakeStrengthPacket, rspCode);

        if (success()) {
            // The uint32 is in millionths. For example, 2500000 becomes 2.5.
            long ulModelBrakeStrength = d.uint32();
            // Dividing by one million gives a range from 0 to about 4294.97.
            reportedModelBrakeStrength = (double) ulModelBrakeStrength / 1000000d;
        } else {
            // -1 marks a failed response, and nothing is read from the decoder.
            reportedModelBrakeStrength = -1;
        }
    }

    @Override
    public String toString() {
        // Only the response code is printed, not the decoded strength.
        return "CPMCPWR_ReadModelBrakeStrengthPacket [" + getRspCode() + "]";
    }

    /**
     * Two bytes: op code, then the scale as one byte.
     */
    public static byte[] encodeRequest(int scale) {
        L.i("encodeRequest", scale);
        Encoder e = new Encoder();
        e.uint8(CPMCPW_OpCode.TRAINER_READ_MODEL_BRAKE_STRENGTH.getCode());
        e.uint8(scale);
        return e.toByteArray();
    }

    /**
     * Returns -1 when the response was not a success, so check success() first.
     */
    public double getReportedModelBrakeStrength() {
        return reportedModelBrakeStrength;
    }
}
