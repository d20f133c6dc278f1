/*
 * Holds a device's model number as text, given as a string or an int, or read from a decoder;
 * every constructor ends in the string one.
 */
package com.ralrevio.connector.packets.device;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class ModelNumberPacket extends Packet {

    @NonNull
    private final String        mModelNumber;

    public ModelNumberPacket(@NonNull String modelNumber) {
        super(Type.ModelNumberPacket);
        mModelNumber = modelNumber;
    }

    public ModelNumberPacket(int modelNumber) {
        // An int model number is stored in decimal form, so 42 becomes "42".
        this(String.valueOf(modelNumber));
    }

    public ModelNumberPacket(@NonNull Decoder decoder) {
        this(decoder.utf8().trim());
    }

    @NonNull
    public String getModelNumber() {
        return mModelNumber;
    }

    @Override
    public String toString() {
        return "ModelNumberPacket [modelNumber=" + mModelNumber + "]";
    }

}
