/*
 * Represents the response to a connection app-name request and builds that request's bytes:
 * opcode, connection id, then the app name cut to at most 18 characters.
 */
package com.ralrevio.connector.packets.wccp;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class WCCPR_ConnectionAppNamePacket extends WCCPR_Packet {

    public WCCPR_ConnectionAppNamePacket(@NonNull WCCPR_RspCode responseCode, int connectionId) {
        super(Type.WCCPR_ConnectionAppNamePacket, responseCode, connectionId);
    }

    @Override
    public String toString() {
        return "WCCPR_ConnectionAppNamePacket [getRspCode()=" + getRspCode() + ", getConnectionId()=" + getConnectionId() + "]";
    }

    public static @Nullable
    byte[] encodeRequest(int connectionId, @NonNull String appName) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        baos.write(WCCP_OpCode.CONNECTION_APP_NAME);
        // The cast keeps only the low 8 bits, so an id of 300 is sent as 44.
        baos.write((byte) connectionId);

        // The limit counts UTF-16 chars, not encoded bytes, and getBytes below uses the platform
        // default charset.
        if (appName.length() > 18) {
            appName = appName.substring(0, 18);
        }

        // ByteArrayOutputStream does not throw IOException, but write(byte[]) declares it, so the
        // checked exception is rethrown as AssertionError.
        try {
            baos.write(appName.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
            throw new AssertionError(e.getMessage());
        }

        return baos.toByteArray();
    }

}
