/*
 * One numbered fragment of a blob: its optional id, its sequence number, whether it ends the blob,
 * and its data bytes. BlobUtils creates these when decoding and later joins them in sequence
 * order.
 */
package com.ralrevio.connector.packets.bolt.blob;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A BLOB packet.
 */
public class BlobPacket implements IBlobPacket {

    @Nullable
    private Integer blobId;

    private final int sequence;

    /**
     * Set by whatever built the packet. BlobUtils.decodeBlobFromPackets does not check this flag;
     * it checks only the id and the order.
     */
    private final boolean isLast;

    private final byte[] data;

    public BlobPacket(@Nullable Integer blobId, int sequence, boolean isLast, byte[] bytes) {
        this.blobId = blobId;
        this.sequence = sequence;
        this.isLast = isLast;
        this.data = bytes;
    }

    @Nullable
    public Integer getBlobId() {
        return blobId;
    }

    /**
     * Packet data.
     */
    @NonNull
    public byte[] getData() {
        return data;
    }

    /**
     * Packet sequence.
     */
    public int getSequence() {
        return sequence;
    }

    @Override
    public boolean isLast() {
        return isLast;
    }

    @Override
    public String toString() {
        return "BBlobPacket [seq=" + sequence + " last=" + isLast + " data=" + data.length + "]";
    }

}
