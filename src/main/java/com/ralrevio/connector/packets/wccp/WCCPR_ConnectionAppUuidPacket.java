/*
 * Represents the response to a connection app-UUID request and builds that request: opcode,
 * connection id byte, then the bytes Encode.uuid produces for the UUID.
 */
package com.ralrevio.connector.packets.wccp;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Encode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.UUID;

public class WCCPR_ConnectionAppUuidPacket extends WCCPR_Packet {

    public WCCPR_ConnectionAppUuidPacket(@NonNull WCCPR_RspCode responseCode, int connectionId) {
        super(Type.WCCPR_ConnectionAppUuidPacket, responseCode, connectionId);
    }

    @Override
    public String toString() {
        return "WCCPR_ConnectionAppUuidPacket [getRspCode()=" + getRspCode() + ", getConnectionId()=" + getConnectionId() + "]";
    }

    public static @Nullable
    byte[] encodeRequest(int connectionId, @NonNull UUID uuid) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        baos.write(WCCP_OpCode.CONNECTION_APP_UUID);
        // Only the low 8 bits of connectionId are written.
        baos.write((byte) connectionId);

        // write(byte[]) declares IOException even though the in-memory stream does not throw it,
        // so the catch turns it into an AssertionError.
        try {
            baos.write(Encode.uuid(uuid));
        } catch (IOException e) {
            e.printStackTrace();
            throw new AssertionError(e.getMessage());
        }

        return baos.toByteArray();
    }

}
