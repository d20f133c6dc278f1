/*
 * Routes an ANT tyre-pressure payload by its first byte, the data page number. Page 1 is decoded
 * as the main packet, and any other page returns null without reading further.
 */
package com.ralrevio.connector.packets.tyrepressure;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public abstract class ANTTyrePressurePacket extends Packet {

    protected ANTTyrePressurePacket(@NonNull Type type) {
        super(type);
    }

    public static @Nullable
    Packet create(@NonNull Decoder d) {
        final int page = d.uint8();
        switch (page) {
            case 1:
                return ANTTyrePressureMainPacket.create(d);
        }
        return null;
    }
}
