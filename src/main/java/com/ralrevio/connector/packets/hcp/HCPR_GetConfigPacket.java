/*
 * Holds the reply to a GET_CONFIG request. It has four one-byte ceilings and then two two-byte fan
 * speed bounds, read in order from the decoder after the op and response codes. When the response
 * code is not SUCCESS, every field is zero. encode gives the one-byte request that this reply
 * answers.
 */
package com.ralrevio.connector.packets.hcp;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;

public class HCPR_GetConfigPacket extends HCPR_Packet {
    
    private final int mHrCeiling1;
    
    private final int mHrCeiling2;
    
    private final int mHrCeiling3;
    
    private final int mHrCeiling4;
    
    private final int mFanSpeedMin;
    
    private final int mFanSpeedMax;
    
    /**
     * HCPR_Packet.create calls this after it has read the op code and the response code, so the
     * decoder already sits at the start of the body.
     */
    protected HCPR_GetConfigPacket(int rspCode, @NonNull Decoder decoder) {
        super(Type.HCPR_GetConfigPacket, rspCode);
        
        // These reads follow the wire order. Moving one shifts every later value. A failure
        // answer carries no body and gives zeros.
        mHrCeiling1 = success() ? decoder.uint8() : 0;
        mHrCeiling2 = success() ? decoder.uint8() : 0;
        mHrCeiling3 = success() ? decoder.uint8() : 0;
        mHrCeiling4 = success() ? decoder.uint8() : 0;
        
        // Each uint16 ranges from 0 to 65535. A successful body is therefore eight bytes: four
        // single bytes, then two two-byte values.
        mFanSpeedMin = success() ? decoder.uint16() : 0;
        mFanSpeedMax = success() ? decoder.uint16() : 0;
    }
    
    public int getFanSpeedMax() {
        return mFanSpeedMax;
    }
    
    public int getFanSpeedMin() {
        return mFanSpeedMin;
    }
    
    public int getHrCeiling1() {
        return mHrCeiling1;
    }
    
    public int getHrCeiling2() {
        return mHrCeiling2;
    }
    
    public int getHrCeiling3() {
        return mHrCeiling3;
    }
    
    public int getHrCeiling4() {
        return mHrCeiling4;
    }
    
    @Override
    public String toString() {
        return "HCPR_GetConfigPacket [hr=[" + mHrCeiling1 + " " + mHrCeiling2 + " " + mHrCeiling3 + " " + mHrCeiling4 + "] min=" + mFanSpeedMin + " max=" + mFanSpeedMax + ']';
    }

    /**
     * The request is just the op code byte. HCPR_Packet.create matches the reply by the same op
     * code.
     */
    public static byte encode() {
        return (byte) HCP_OpCode.GET_CONFIG;
    }
}
