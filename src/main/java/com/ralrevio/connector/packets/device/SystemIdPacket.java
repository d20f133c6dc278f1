/*
 * Keeps the raw system ID bytes, taking whatever the decoder still holds.
 */
package com.ralrevio.connector.packets.device;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

import java.util.Arrays;

public class SystemIdPacket extends Packet {

    @NonNull
    private final byte[]        systemId;

    public SystemIdPacket(@NonNull Decoder d) {
        super(Type.SystemIdPacket);
        systemId = d.copyRemaining();
    }

    @NonNull
    public byte[] getSystemId() {
        // Returns a copy so callers cannot alter the stored bytes.
        return Arrays.copyOf(systemId, systemId.length);
    }

    @Override
    public String toString() {
        // Prints the bytes as signed decimal values, so 0xFF shows as -1.
        return "SystemIdPacket [systemId=" + Arrays.toString(systemId) + "]";
    }

}
