/*
 * Decodes a current tilt changed event: one signed 16-bit value in hundredths of a percent, held
 * as a double percent, so raw 350 gives 3.5.
 */
package com.ralrevio.connector.packets.atcp;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class ATCPE_TiltChangedPacket extends ATCPE_Packet {

    private final double mTilt; // %

    protected ATCPE_TiltChangedPacket(@NonNull Decoder decoder,
                                         @NonNull ATCP_EventCode eventCode) {
        super(Packet.Type.ATCPE_TiltChangedPacket, eventCode);

        final int tilt = decoder.sint16();
        // The d suffix keeps the division in floating point.
        mTilt = tilt / 100d;
    }

    public double getTilt() {
        return mTilt;
    }

    @Override
    public String toString() {
        return "ATCPE_TiltChangedPacket [" + mTilt + ']';
    }
}
