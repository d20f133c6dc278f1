/*
 * Builds the one-byte get target tilt request and decodes its response, a signed 16-bit value in
 * hundredths of a percent converted to a percent.
 */
package com.ralrevio.connector.packets.atcp;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class ATCPR_GetTargetTiltPacket extends ATCPR_Packet {

    private final double mTargetTilt; // %

    protected ATCPR_GetTargetTiltPacket(int rspCode, @NonNull Decoder decoder) {
        super(Packet.Type.ATCPR_GetTargetTiltPacket, rspCode);

        final int tilt = decoder.sint16();
        // For example, raw 1234 gives 12.34; the d literal avoids integer division.
        mTargetTilt = tilt / 100d;
    }

    public double getTargetTilt() {
        return mTargetTilt;
    }

    @Override
    public String toString() {
        return "ATCPR_GetTargetTiltPacket [" + mTargetTilt + ']';
    }

    public static byte encode() {
        return (byte) ATCP_OpCode.GET_TARGET_TILT.getCode();
    }

}
