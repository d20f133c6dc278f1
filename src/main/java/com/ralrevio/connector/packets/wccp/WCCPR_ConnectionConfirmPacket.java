/*
 * Represents the connection-confirm response and encodes the two-byte confirm request.
 */
package com.ralrevio.connector.packets.wccp;

import androidx.annotation.NonNull;

public class WCCPR_ConnectionConfirmPacket extends WCCPR_Packet {

    public WCCPR_ConnectionConfirmPacket(@NonNull WCCPR_RspCode responseCode, int connectionId) {
        super(Type.WCCPR_ConnectionConfirmPacket, responseCode, connectionId);
    }

    @Override
    public String toString() {
        return "WCCPR_ConnectionConfirmPacket [getRspCode()=" + getRspCode() + ", getConnectionId()=" + getConnectionId() + "]";
    }

    /**
     * The layout is opcode then connection id, so connectionId 5 gives {0x06, 0x05}. Ids above 255
     * keep only their low byte.
     */
    public static byte[] encodeRequest(int connectionId) {
        byte[] data = new byte[2];
        data[0] = WCCP_OpCode.CONNECTION_CONFIRM;
        data[1] = (byte) connectionId;
        return data;
    }
}
