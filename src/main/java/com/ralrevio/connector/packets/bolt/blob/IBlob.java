package com.ralrevio.connector.packets.bolt.blob;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A collection of bytes.
 */
public interface IBlob {

    /**
     * Null when the blob carries no id.
     */
    @Nullable
    Integer getBlobId();

    /**
     * Response data.
     */
    @NonNull
    byte[] getData();

}
