/*
 * Builds the one-byte get tilt request and decodes the current tilt response from a signed 16-bit
 * value in hundredths of a percent.
 */
package com.ralrevio.connector.packets.atcp;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class ATCPR_GetTiltPacket extends ATCPR_Packet {

    private final double mTilt; // %

    protected ATCPR_GetTiltPacket(int rspCode, @NonNull Decoder decoder) {
        super(Packet.Type.ATCPR_GetTiltPacket, rspCode);
        final int tilt = decoder.sint16();
        // Raw -1500 becomes -15.0 percent.
        mTilt = tilt / 100d;
    }

    public double getTilt() {
        return mTilt;
    }

    @Override
    public String toString() {
        return "ATCPR_GetTiltPacket [" + mTilt + ']';
    }

    public static byte encode() {
        return (byte) ATCP_OpCode.GET_TILT.getCode();
    }

}
