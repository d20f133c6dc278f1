/*
 * Represents an incoming PING and supplies the fixed reply: RESPONSE opcode, PING, then the
 * SUCCESS code.
 */
package com.ralrevio.connector.packets.wccp;

import androidx.annotation.NonNull;

public class WCCP_PingPacket extends WCCP_Packet {

    public WCCP_PingPacket() {
        super(Type.WCCP_PingPacket);
    }

    @Override
    public String toString() {
        return "WCCP_PingPacket []";
    }

    /**
     * Returns the same shared array on every call, so callers must not modify it.
     */
    public static byte[] encodePingRsp() {
        return PING_RSP;
    }

    @NonNull
    private static final byte[] PING_RSP = new byte[]{
            WCCP_OpCode.RESPONSE,
            WCCP_OpCode.PING,
            WCCPR_Packet.WCCPR_RspCode.SUCCESS.getCode()
    };

}
