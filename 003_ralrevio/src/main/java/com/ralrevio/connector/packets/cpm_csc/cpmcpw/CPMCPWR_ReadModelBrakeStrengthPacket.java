/*
 * Decodes the model brake strength the trainer reports, and builds a two-byte request that carries
 * a scale value, logging each request it builds.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

public class CPMCPWR_ReadModelBrakeStrengthPacket extends CPMCPWR_Packet {

    @NonNull private static final Logger L = new Logger("CPMCPWR_ReadModelBrakeStrengthPacket");

    private final double reportedModelBrakeStrength;

    protected CPMCPWR_ReadModelBrakeStrengthPacket(@NonNull CPMCPWR_RspCode rspCode, @NonNull Decoder d) {
        super(Packet.Type.CPMCPWR_ReadModelBrakeStrengthPacket, rspCode);
        
        // The unsigned 32-bit wire value is in millionths, so 2500000 becomes 2.5.
        long ulModelBrakeStrength = d.uint32();
        reportedModelBrakeStrength = ulModelBrakeStrength / 1e6;
    }

    @Override
    public String toString() {
        return "CPMCPWR_ReadModelBrakeStrengthPacket [" + getRspCode() + "]";
    }

    /**
     * The scale goes into a single unsigned byte after the opcode.
     */
    public static byte[] encodeRequest(int scale) {
        L.i("encodeRequest", scale);
        Encoder e = new Encoder();
        e.uint8(CPMCPW_Packet.CPMCPW_OpCode.TRAINER_READ_MODEL_BRAKE_STRENGTH.getCode());
        e.uint8(scale);
        return e.toByteArray();
    }

    public double getReportedModelBrakeStrength() {
        return reportedModelBrakeStrength;
    }
}
