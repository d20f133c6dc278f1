/*
 * Holds a device's hardware revision as text, built from a string, an int or a decoder; the int
 * and decoder constructors both delegate to the string one.
 */
package com.ralrevio.connector.packets.device;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class HardwareRevisionPacket extends Packet {

    @NonNull
    private final String        mHardwareRevision;

    public HardwareRevisionPacket(@NonNull String hardwareRevision) {
        super(Type.HardwareRevisionPacket);
        mHardwareRevision = hardwareRevision;
    }

    public HardwareRevisionPacket(int hardwareRevision) {
        // The int is kept in decimal form, so 3 is stored as "3".
        this(String.valueOf(hardwareRevision));
    }

    public HardwareRevisionPacket(@NonNull Decoder decoder) {
        this(decoder.utf8().trim());
    }

    @NonNull
    public String getHardwareRevision() {
        return mHardwareRevision;
    }

    @Override
    public String toString() {
        return "HardwareRevisionPacket [" + mHardwareRevision + "]";
    }
}
