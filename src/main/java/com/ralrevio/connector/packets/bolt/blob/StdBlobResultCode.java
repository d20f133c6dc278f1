/*
 * Lists the result codes of a blob response with their one-byte wire values, and classifies each
 * one as a failure, a success or a final result.
 */
package com.ralrevio.connector.packets.bolt.blob;

import androidx.annotation.Nullable;

public enum StdBlobResultCode {

    /**
     * Declared out of code order, so fromCode matches on the code rather than the ordinal.
     */
    DECODING_ERROR(3), SUCCESS(0), OUT_OF_SEQUENCE(2), PACKET_RCVD(1)
    ;

    public static final StdBlobResultCode[] VALUES = values();

    private final int code;

    private StdBlobResultCode(int code) {
        this.code = code;
    }

    public boolean failed() {
        return this == DECODING_ERROR || this == OUT_OF_SEQUENCE;
    }

    public boolean success() {
        return this == SUCCESS;
    }

    /**
     * PACKET_RCVD is the only per-packet acknowledgement; every other code ends a request.
     */
    public boolean complete() {
        return this != PACKET_RCVD;
    }

    public int getCode() {
        return code;
    }

    public static @Nullable StdBlobResultCode fromCode(int code) {
        for (StdBlobResultCode val : VALUES) {
            if (val.code == code) {
                return val;
            }
        }

        return null;
    }

}
