package com.ralrevio.connector.packets.hcp;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;

public class HCPR_GetFanSpeedPacket extends HCPR_Packet {
    
    private final double mFanSpeedPercent;
    
    public HCPR_GetFanSpeedPacket(int rspCode, @NonNull Decoder decoder) {
        super(Type.HCPR_GetFanSpeedPacket, rspCode);
        // Read as uint8, so this is a whole number from 0 to 255 held in a double. A failure
        // answer carries no value and gives 0.
        mFanSpeedPercent = success() ? decoder.uint8() : 0;
    }
    
    public double getFanSpeedPercent() {
        return mFanSpeedPercent;
    }
    
    @Override
    public String toString() {
        return "HCPR_GetFanSpeedPacket [" + mFanSpeedPercent + ']';
    }

    /**
     * The request is the single op code byte. The reply is decoded by HCPR_Packet.create.
     */
    public static byte encode() {
        return (byte)HCP_OpCode.GET_FAN_SPEED;
    }
}
