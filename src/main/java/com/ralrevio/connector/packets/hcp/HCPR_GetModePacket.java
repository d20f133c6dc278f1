package com.ralrevio.connector.packets.hcp;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;

public class HCPR_GetModePacket extends HCPR_Packet {
    
    private final int mMode;
    
    public HCPR_GetModePacket(int rspCode, @NonNull Decoder decoder) {
        super(Type.HCPR_GetModePacket, rspCode);
        // One unsigned byte after the op and response codes, from 0 to 255. A failure answer
        // carries none and gives 0.
        mMode = success() ? decoder.uint8() : 0;
    }
    
    public int getMode() {
        return mMode;
    }
    
    @Override
    public String toString() {
        return "HCPR_GetModePacket [" + mMode + ']';
    }

    /**
     * The request carries only the op code byte.
     */
    public static byte encode() {
        return (byte) HCP_OpCode.GET_MODE;
    }

}
