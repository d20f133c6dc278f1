/*
 * Abstract base that only passes the packet type through to Packet.
 */
package com.ralrevio.connector.packets.bolt;

import androidx.annotation.NonNull;

import com.ralrevio.connector.packets.Packet;

public abstract class BPacket extends Packet {

    public BPacket(@NonNull Type type) {
        super(type);
    }

}
