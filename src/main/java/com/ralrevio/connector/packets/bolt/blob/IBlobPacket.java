/*
 * Contract for one blob fragment, read by BlobReceiver and BlobUtils to check the id and sequence
 * order and to join the data.
 */
package com.ralrevio.connector.packets.bolt.blob;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface IBlobPacket {

    @Nullable
    Integer getBlobId();

    /**
     * Packet data.
     */
    @NonNull
    byte[] getData();

    /**
     * Packet sequence.
     */
    int getSequence();

    boolean isLast();

}
