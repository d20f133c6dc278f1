/*
 * Represents the connection-init response and encodes the two-byte init request, which carries the
 * requested role rather than a connection id.
 */
package com.ralrevio.connector.packets.wccp;

import androidx.annotation.NonNull;

import com.ralrevio.connector.capabilities.ConfirmConnection;

public class WCCPR_ConnectionInitPacket extends WCCPR_Packet {

    public WCCPR_ConnectionInitPacket(@NonNull WCCPR_RspCode responseCode, int connectionId) {
        super(Type.WCCPR_ConnectionInitPacket, responseCode, connectionId);
    }

    @Override
    public String toString() {
        return "WCCPR_ConnectionInitPacket [getRspCode()=" + getRspCode() + ", getConnectionId()=" + getConnectionId() + "]";
    }

    /**
     * The result is always two bytes: opcode 0x02 followed by role.getCode().
     */
    public static byte[] encodeRequest(@NonNull ConfirmConnection.Role role) {
        byte[] data = new byte[2];
        data[0] = WCCP_OpCode.CONNECTION_INIT;
        data[1] = role.getCode();
        return data;
    }
}
