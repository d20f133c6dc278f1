/*
 * Decodes one numbered chunk of a stored activity into a sequence byte and its data bytes. An
 * empty chunk is read as the end marker.
 */
package com.ralrevio.connector.packets.txcp;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;

import java.util.Arrays;

/**
 * Event carrying one part of a stored activity. Payload after the event code byte: uint8 sequence number (wrapping at
 * 256), then the data bytes. A part with no data bytes marks the end of the transfer.
 */
public class TXCPE_ActivityPartPacket extends TXCPE_Packet {

    private final int mSequenceNumber;

    @Nullable
    private final byte[] mData;

    public TXCPE_ActivityPartPacket(@NonNull Decoder decoder) {
        super(Type.TXCPE_ActivityPartPacket);
        // The sequence number is read first, so what remains is the chunk's data alone; its value
        // is 0 to 255.
        mSequenceNumber = decoder.uint8();
        // When no bytes follow the sequence number the field is null, not an empty array, so
        // getData() == null is the end test.
        mData = decoder.remaining() > 0 ? decoder.copyRemaining() : null;
    }

    public int getSequenceNumber() {
        return mSequenceNumber;
    }

    /**
     * @return the data of this part, or null for the last (empty) part
     */
    @Nullable
    public byte[] getData() {
        return mData;
    }

    @Override
    public String toString() {
        // Arrays.toString prints null for the end part.
        return "TXCPE_ActivityPartPacket [sequenceNumber=" + mSequenceNumber + ", data=" + Arrays.toString(mData) + "]";
    }
}
