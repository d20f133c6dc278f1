/*
 * Decodes a tilt limits available event whose payload is two signed 16-bit values read in order,
 * minimum then maximum, each scaled to a percent.
 */
package com.ralrevio.connector.packets.atcp;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class ATCPE_TiltLimitsAvailablePacket extends ATCPE_Packet {

    private final double mMinimumTilt; // %
    private final double mMaximumTilt; // %

    protected ATCPE_TiltLimitsAvailablePacket(@NonNull Decoder decoder,
                                              @NonNull ATCP_EventCode eventCode) {
        super(Packet.Type.ATCPE_TiltLimitsAvailablePacket, eventCode);
        // Raw signed 16-bit values are in hundredths of a percent: raw 1000 is held as 10.0.
        mMinimumTilt = decoder.sint16() / 100.0; // %
        // Must come after the minimum read because the decoder is consumed in order; swapping the
        // two lines would swap the limits. The two values are not compared, so each is kept as
        // sent.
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
        return "ATCPE_TiltLimitsAvailablePacket [" + mMinimumTilt + ',' + mMaximumTilt + ']';
    }
}
