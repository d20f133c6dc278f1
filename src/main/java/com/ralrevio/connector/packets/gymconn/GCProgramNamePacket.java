/*
 * Reads the fitness equipment program name as text, trims it, and exposes it for display and
 * logging.
 */
package com.ralrevio.connector.packets.gymconn;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * The FE Program Name characteristic: the whole value is the name text. trim removes padding,
 * including NUL bytes, at either end.
 */
public class GCProgramNamePacket extends Packet {

    @NonNull
    private final String feProgramName;

    public GCProgramNamePacket(@NonNull Decoder d) {
        super(Type.GCProgramNamePacket);
        // trim strips every char up to and including space, so a value made only of padding ends
        // up as an empty string.
        feProgramName = d.utf8().trim();
    }

    @NonNull
    public String getFEProgramName() {
        return feProgramName;
    }

    @Override
    public String toString() {
        return "GCProgramNamePacket [" + feProgramName + "]";
    }

}
