/*
 * Holds a fan speed event. The constructor reads one unsigned byte from the decoder, just after
 * the event code, and the getter returns it.
 */
package com.ralrevio.connector.packets.hcp;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;

public class HCPE_FanSpeedPacket extends HCPE_Packet {
    
    private final double mFanSpeedPercent;
    
    public HCPE_FanSpeedPacket(int eventCode, @NonNull Decoder decoder) {
        super(Type.HCPE_FanSpeedPacket, eventCode);
        // The value is a whole number from 0 to 255, stored in a double.
        mFanSpeedPercent = decoder.uint8();
    }
    
    public double getFanSpeedPercent() {
        return mFanSpeedPercent;
    }
    
    @Override
    public String toString() {
        return "HCPE_FanSpeedPacket [" + mFanSpeedPercent + ']';
    }
}
