/*
 * Holds a mode event. The constructor reads one unsigned byte from the decoder, just after the
 * event code.
 */
package com.ralrevio.connector.packets.hcp;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;

public class HCPE_ModePacket extends HCPE_Packet {
    
    private final int mMode;
    
    public HCPE_ModePacket(int eventCode, @NonNull Decoder decoder) {
        super(Type.HCPE_ModePacket, eventCode);
        mMode = decoder.uint8();
    }
    
    public int getMode() {
        return mMode;
    }

    @Override
    public String toString() {
        return "HCPE_ModePacket [" + mMode + ']';
    }

    /**
     * Returns only the GET_MODE op code byte, the same request byte that HCPR_GetModePacket.encode
     * gives.
     */
    public static byte encode() {
        return (byte) HCP_OpCode.GET_MODE;
    }

}
