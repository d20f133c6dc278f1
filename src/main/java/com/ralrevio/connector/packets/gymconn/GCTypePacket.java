/*
 * Packet holding a fitness equipment type code. It is built either from a known code or by create,
 * which reads one byte and maps it through FETypeModelCode.fromCode.
 */
package com.ralrevio.connector.packets.gymconn;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.fitequip.FEType;
import com.ralrevio.connector.packets.Packet;

public class GCTypePacket extends Packet {

    @NonNull
    private final FEType.FETypeModelCode typeCode;

    public GCTypePacket(@NonNull FEType.FETypeModelCode typeCode) {
        super(Type.GCTypePacket);
        this.typeCode = typeCode;
    }

    @NonNull
    public FEType.FETypeModelCode getFEType() {
        return typeCode;
    }

    @Override
    public String toString() {
        return "GCTypePacket [typeCode=" + typeCode.toString() + "]";
    }

    @Nullable
    public static GCTypePacket create(@NonNull Decoder d) {
        // The byte is consumed even when it maps to no known type. A null from fromCode is passed
        // on, so callers must handle an unrecognized code.
        int typeCodeCode = d.uint8();

        FEType.FETypeModelCode typeCode = FEType.FETypeModelCode.fromCode(typeCodeCode);
        if (typeCode == null) {
            return null;
        } else {
            return new GCTypePacket(typeCode);
        }
    }

}
