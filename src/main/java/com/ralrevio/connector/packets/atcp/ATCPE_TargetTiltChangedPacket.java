/*
 * Decodes a target tilt changed event from one signed 16-bit value in hundredths of a percent and
 * stores it as a percent, so raw -250 becomes -2.5.
 */
package com.ralrevio.connector.packets.atcp;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class ATCPE_TargetTiltChangedPacket extends ATCPE_Packet {

    private final double mTargetTilt; // %

    protected ATCPE_TargetTiltChangedPacket(@NonNull Decoder decoder,
                                         @NonNull ATCP_EventCode eventCode) {
        super(Packet.Type.ATCPE_TargetTiltChangedPacket, eventCode);

        final int tilt = decoder.sint16();
        // Dividing by 100d forces floating point; integer division would drop the fraction.
        mTargetTilt = tilt / 100d;
    }

    public double getTargetTilt() {
        return mTargetTilt;
    }

    @Override
    public String toString() {
        return "ATCPE_TargetTiltChangedPacket [" + mTargetTilt + ']';
    }
}
