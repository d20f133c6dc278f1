/*
 * Handles the trainer's reply to setting resistance mode and builds that request. The wire value
 * is a 16-bit level scaled to 16383 and inverted, so the stored resistance runs from 0 (none) to 1
 * (maximum). The value is optional: when the reply has no more bytes, resistance is -1 and
 * hasResistance returns false.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.util.WFUtility;

public class CPMCPWR_SetModeResPacket extends CPMCPWR_Packet {
    
    private final float resistance; // 0 .. 1, or -1 if not reported
    
    public CPMCPWR_SetModeResPacket(CPMCPWR_RspCode rspCode, Decoder d) {
        super(Type.CPMCPWR_SetModeResPacket, rspCode);
        
        if (d.remaining() > 0) {
            // For example, duty 4096 gives 4096 / 16383 ≈ 0.25, which is inverted to a resistance
            // of about 0.75.
            int duty = d.uint16();
            
            float reportedResistance = (float) duty / 16383.0f;
            resistance = 1.0f - reportedResistance; // Invert
        } else {
            resistance = -1;
        }
    }
    
    public boolean hasResistance() {
        return resistance >= 0;
    }
    
    @Override
    public String toString() {
        return "CPMCPWR_SetModeResPacket" +
                " [resistance=" + resistance +
                ", getRspCode()=" + getRspCode() +
                "]";
    }
    
    /**
     * @return resistance 0f=no resistance, 1f=max resistance
     */
    public float getResistance() {
        return resistance;
    }
    
    @NonNull
    public static byte[] encodeRequest(float resistance) {
        // For example, resistance 0.75 inverts to 0.25, and 0.25 * 16383 truncates to 4095, so the
        // request is the opcode, 0xFF, 0x0F. The cast truncates, so decoding the sent value can
        // come back slightly different.
        float resistanceFixed = 1.0f - resistance;
        int usScale = WFUtility.USHORT((int) (resistanceFixed * 16383.0f));
        
        byte[] data = new byte[3];
        data[0] = CPMCPW_OpCode.TRAINER_SET_RESISTANCE_MODE.getCode();
        // Little-endian order: low byte first, then high byte.
        data[1] = (byte) usScale;
        data[2] = (byte) (usScale >> 8);
        return data;
    }
}
