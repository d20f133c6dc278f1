/*
 * Holds a device's manufacturer name as text, either given directly or read from a decoder.
 */
package com.ralrevio.connector.packets.device;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class ManufacturerNamePacket extends Packet {

    @NonNull
    private final String        mManufacturerName;

    public ManufacturerNamePacket(@NonNull String manufacturerName) {
        super(Type.ManufacturerNamePacket);
        mManufacturerName = manufacturerName;
    }

    public ManufacturerNamePacket(@NonNull Decoder decoder) {
        // Reads a UTF-8 string from the decoder, trims surrounding whitespace, then stores it
        // through the string constructor.
        this(decoder.utf8().trim());
    }

    public String getManufacturerName() {
        return mManufacturerName;
    }

    @Override
    public String toString() {
        return "ManufacturerNamePacket [manufacturerName=" + mManufacturerName + "]";
    }
}
