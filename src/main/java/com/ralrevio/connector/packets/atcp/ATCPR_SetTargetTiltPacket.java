/*
 * Holds the tilt value from a SetTargetTilt response and builds the matching request bytes. The
 * wire value is a signed 16-bit count of hundredths, so decoding divides by 100 and encoding
 * multiplies by 100.
 */
package com.ralrevio.connector.packets.atcp;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.connector.packets.Packet;

/**
 * ATCP SetTargetTilt response packet.
 */
public class ATCPR_SetTargetTiltPacket extends ATCPR_Packet {

    private final double mTargetTilt;

    protected ATCPR_SetTargetTiltPacket(int rspCode, @NonNull Decoder d) {
        super(Packet.Type.ATCPR_SetTargetTiltPacket, rspCode);
        int tilt = d.sint16();
        mTargetTilt = ((double) tilt) / 100.0;
    }

    public double getTargetTilt() {
        return mTargetTilt;
    }

    @Override
    public String toString() {
        return "ATCPR_SetTargetTiltPacket [" + mTargetTilt + ']';
    }

    public static byte[] encode(double targetTilt) {
        Encoder e = new Encoder();
        e.uint8(ATCP_Packet.ATCP_OpCode.SET_TARGET_TILT.getCode());
        // The int cast truncates toward zero, so 12.349 is sent as 1234, which decodes back as
        // 12.34.
        e.sint16_latch((int) (targetTilt * 100));
        return e.toByteArray();
    }
}
