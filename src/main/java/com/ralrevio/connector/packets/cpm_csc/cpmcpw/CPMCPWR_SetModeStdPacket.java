/*
 * Handles the reply to setting standard mode and builds that request. The reply may carry one
 * unsigned level byte; when it has no bytes left, level stays -1 and hasLevel returns false.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;

public class CPMCPWR_SetModeStdPacket extends CPMCPWR_Packet {
    
    private final int level; // -1 if not reported
    
    public CPMCPWR_SetModeStdPacket(CPMCPWR_RspCode rspCode, Decoder d) {
        super(Type.CPMCPWR_SetModeStdPacket, rspCode);
        
        if (d.remaining() > 0) {
            level = d.uint8();
        } else {
            level = -1;
        }
    }
    
    public int getLevel() {
        return level;
    }

    public boolean hasLevel() {
        return level >= 0;
    }
    
    @Override
    public String toString() {
        return "CPMCPWR_SetModeStdPacket" +
                " [level=" + level +
                ", getRspCode()=" + getRspCode() +
                "]";
    }

    @NonNull
    public static byte[] encodeReq(int level) {
        byte[] data = new byte[2];
        data[0] = CPMCPW_OpCode.TRAINER_SET_STANDARD_MODE.getCode();
        data[1] = (byte) level;
        return data;
    }
}
