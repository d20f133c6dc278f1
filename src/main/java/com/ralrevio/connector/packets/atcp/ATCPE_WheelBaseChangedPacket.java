/*
 * Decodes a wheel base changed event whose payload is a single unsigned 16-bit value read right
 * after the event code.
 */
package com.ralrevio.connector.packets.atcp;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class ATCPE_WheelBaseChangedPacket extends ATCPE_Packet {

    private final int mWheelBaseMm;

    protected ATCPE_WheelBaseChangedPacket(@NonNull Decoder decoder,
                                           @NonNull ATCP_EventCode eventCode) {
        super(Packet.Type.ATCPE_WheelBaseChangedPacket, eventCode);
        // uint16 yields a value from 0 to 65535 in an int, so no sign handling is needed.
        mWheelBaseMm = decoder.uint16();
    }

    public int getWheelBase() {
        return mWheelBaseMm;
    }

    @Override
    public String toString() {
        return "ATCPE_WheelBaseChangedPacket [" + mWheelBaseMm + ']';
    }
}
