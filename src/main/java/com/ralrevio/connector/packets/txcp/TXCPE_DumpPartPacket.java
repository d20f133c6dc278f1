/*
 * Decodes one numbered chunk of a storage dump into a sequence byte and its data bytes. A chunk
 * with no data is the end marker.
 */
package com.ralrevio.connector.packets.txcp;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;

import java.util.Arrays;

/**
 * Event carrying one part of a storage dump. Payload after the event code byte: uint8 sequence number (wrapping at
 * 256), then the data bytes. A part with no data bytes marks the end of the transfer.
 */
public class TXCPE_DumpPartPacket extends TXCPE_Packet {

    private final int mSequenceNumber;

    @Nullable
    private final byte[] mData;

    public TXCPE_DumpPartPacket(@NonNull Decoder decoder) {
        super(Type.TXCPE_DumpPartPacket);
        // The sequence byte must be consumed before the remaining count is checked; otherwise it
        // would be counted as data.
        mSequenceNumber = decoder.uint8();
        // Zero bytes left gives null rather than an empty array; this is how the final part is
        // told apart.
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
        // A null data field prints as null.
        return "TXCPE_DumpPartPacket [sequenceNumber=" + mSequenceNumber + ", data=" + Arrays.toString(mData) + "]";
    }
}
