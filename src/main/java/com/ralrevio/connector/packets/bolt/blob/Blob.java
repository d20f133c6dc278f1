/*
 * Pairs a byte payload with an optional blob id. BlobUtils builds one from reassembled packet
 * data.
 */
package com.ralrevio.connector.packets.bolt.blob;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A collection of bytes.
 */
public class Blob implements IBlob {

    @Nullable
    private final Integer blobId;

    @NonNull
    private final byte[] data;

    public Blob(@Nullable Integer blobId, @NonNull byte[] data) {
        this.blobId = blobId;
        // The array is stored without copying, so later changes by the caller show through
        // getData.
        this.data = data;
    }

    @Nullable
    public Integer getBlobId() {
        return blobId;
    }

    /**
     * Response data.
     */
    @NonNull
    public byte[] getData() {
        return data;
    }

}
