/*
 * Builds the one-byte get tilt limits request and decodes the response into minimum and maximum
 * tilt, each in percent.
 */
package com.ralrevio.connector.packets.atcp;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class ATCPR_GetTiltLimitsPacket extends ATCPR_Packet {

    private final double mMinimumTilt; // %
    private final double mMaximumTilt; // %

    protected ATCPR_GetTiltLimitsPacket(int rspCode, @NonNull Decoder decoder) {
        super(Packet.Type.ATCPR_GetTiltLimitsPacket, rspCode);
        // Raw signed 16-bit values are in hundredths of a percent: raw 1000 is held as 10.0.
        mMinimumTilt = decoder.sint16() / 100.0; // %
        // Maximum is read after minimum because the decoder advances with each read; both values
        // are kept as sent.
        mMaximumTilt = decoder.sint16() / 100.0; // %
    }

    public double getMinimumTilt() {
        return mMinimumTilt;
    }

    public double getMaximumTilt() {
        return mMaximumTilt;
    }

    @Override
    public String toString() {
        return "ATCPR_GetTiltLimitsPacket [" + mMinimumTilt + ',' + mMaximumTilt + ']';
    }

    /**
     * The request has no parameters, only the op code byte.
     */
    public static byte encode() {
        return (byte) ATCP_OpCode.GET_TILT_LIMITS.getCode();
    }

}
