/*
 * Decodes the one-byte fitness equipment state into an FEStateCode and exposes it for callers and
 * logging.
 */
package com.ralrevio.connector.packets.gymconn;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.fitequip.FEState;
import com.ralrevio.connector.packets.Packet;

/**
 * The FE State characteristic: one unsigned byte holding the state code. A code with no
 * FEStateCode constant reads as UNKNOWN.
 */
public class GCStatePacket extends Packet {

    @NonNull
    private final FEState.FEStateCode feState;

    public GCStatePacket(@NonNull Decoder d) {
        super(Type.GCStatePacket);
        // uint8 reads the byte as 0 to 255, so 0xFF is looked up as 255, not as -1.
        feState = FEState.FEStateCode.fromCode(d.uint8());
    }

    @NonNull
    public FEState.FEStateCode getFEState() {
        return feState;
    }

    @Override
    public String toString() {
        return "GCStatePacket [" + feState + "]";
    }

}
