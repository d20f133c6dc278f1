/*
 * Represents the response to a connection device-name request and builds that request's bytes:
 * opcode, connection id byte, then the device name shortened to at most 18 characters.
 */
package com.ralrevio.connector.packets.wccp;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class WCCPR_ConnectionDeviceNamePacket extends WCCPR_Packet {

    public WCCPR_ConnectionDeviceNamePacket(@NonNull WCCPR_RspCode responseCode, int connectionId) {
        super(Type.WCCPR_ConnectionDeviceNamePacket, responseCode, connectionId);
    }

    @Override
    public String toString() {
        return "WCCPR_ConnectionDeviceNamePacket [getRspCode()=" + getRspCode() + ", getConnectionId()=" + getConnectionId() + "]";
    }

    public static @Nullable
    byte[] encodeRequest(int connectionId, @NonNull String deviceName) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        baos.write(WCCP_OpCode.CONNECTION_DEVICE_NAME);
        baos.write((byte) connectionId);

        // Truncation counts chars rather than encoded bytes, so a 20-char name is sent as its
        // first 18 chars.
        if (deviceName.length() > 18) {
            deviceName = deviceName.substring(0, 18);
        }

        // Checked IOException from write(byte[]) is rethrown as AssertionError because the
        // in-memory stream does not throw it.
        try {
            baos.write(deviceName.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
            throw new AssertionError(e.getMessage());
        }

        return baos.toByteArray();
    }

}
