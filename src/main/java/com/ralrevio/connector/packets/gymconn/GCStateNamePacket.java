/*
 * Reads the fitness equipment state name as text, trims it, and exposes it for display and
 * logging.
 */
package com.ralrevio.connector.packets.gymconn;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * The FE State Name characteristic: the whole value is the name text. trim removes padding,
 * including NUL bytes, at either end.
 */
public class GCStateNamePacket extends Packet {

    @NonNull
    private final String feStateName;

    public GCStateNamePacket(@NonNull Decoder d) {
        super(Type.GCStateNamePacket);
        // trim strips every char up to and including space, so a value made only of NULs or spaces
        // ends up as an empty string.
        feStateName = d.utf8().trim();
    }

    @NonNull
    public String getFEStateName() {
        return feStateName;
    }

    @Override
    public String toString() {
        return "GCStateNamePacket [" + feStateName + "]";
    }

}
