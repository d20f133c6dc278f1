/*
 * Wraps everything left in the decoder as raw firmware debug bytes, which are exposed unchanged
 * and printed as a byte list.
 */
package com.ralrevio.connector.packets.fd;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

import java.util.Arrays;

/**
 * Firmware debug notification: the whole value is debug output of the device, passed on as bytes.
 */
public class FD_Packet extends Packet {

    @NonNull
    private final byte[] mData;

    public FD_Packet(@NonNull Decoder decoder) {
        super(Type.FD_Packet);
        // Takes the bytes from the decoder's current position to its end, so any header must be
        // read before the packet is built.
        mData = decoder.copyRemaining();
    }

    @NonNull
    public byte[] getData() {
        // Returns the stored array itself, so any change a caller makes to it shows up in the
        // packet.
        return mData;
    }

    @Override
    public String toString() {
        return "FD_Packet [data=" + Arrays.toString(mData) + "]";
    }
}
