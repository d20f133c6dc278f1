/*
 * Decodes a tilt limits changed event carrying the new minimum and maximum tilt. The payload is
 * laid out and scaled the same way as the limits available event, but the packet is tagged with
 * its own type.
 */
package com.ralrevio.connector.packets.atcp;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class ATCPE_TiltLimitsChangedPacket extends ATCPE_Packet {

    private final double mMinimumTilt; // %
    private final double mMaximumTilt; // %

    protected ATCPE_TiltLimitsChangedPacket(@NonNull Decoder decoder,
                                            @NonNull ATCP_EventCode eventCode) {
        super(Packet.Type.ATCPE_TiltLimitsChangedPacket, eventCode);
        // Raw signed 16-bit values are in hundredths of a percent: raw -500 is held as -5.0.
        mMinimumTilt = decoder.sint16() / 100.0; // %
        // Read second, because the payload order is minimum then maximum; the values are kept as
        // sent, with no check that minimum is at most maximum.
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
        return "ATCPE_TiltLimitsChangedPacket [" + mMinimumTilt + ',' + mMaximumTilt + ']';
    }
}
