/*
 * Carries the outcome a subclass reports for a blob: a result code plus optional custom bytes,
 * which StdBlobReceiver appends after the code in the response packet.
 */
package com.ralrevio.connector.packets.bolt.blob;

import androidx.annotation.NonNull;

import java.util.Arrays;

public class StdBlobResult {

    /**
     * Shared instances with empty custom bytes, used for the standard outcomes.
     */
    public static final @NonNull StdBlobResult SUCCESS = new StdBlobResult(StdBlobResultCode.SUCCESS);
    public static final @NonNull StdBlobResult DECODING_ERROR = new StdBlobResult(StdBlobResultCode.DECODING_ERROR);
    public static final @NonNull StdBlobResult OUT_OF_SEQUENCE = new StdBlobResult(StdBlobResultCode.OUT_OF_SEQUENCE);
    public static final @NonNull StdBlobResult PACKET_RCVD = new StdBlobResult(StdBlobResultCode.PACKET_RCVD);

    private final @NonNull StdBlobResultCode stdBlobResultCode;
    private final @NonNull byte[] customBytes;

    public StdBlobResult(@NonNull StdBlobResultCode stdBlobResultCode) {
        this.stdBlobResultCode = stdBlobResultCode;
        // An empty array rather than null, so the encoder has an array to append even when there
        // is no payload.
        this.customBytes = new byte[0];
    }

    public StdBlobResult(@NonNull StdBlobResultCode stdBlobResultCode, @NonNull byte[] customBytes) {
        this.stdBlobResultCode = stdBlobResultCode;
        // The array is stored as passed, so later changes by the caller show up in the encoded
        // response.
        this.customBytes = customBytes;
    }

    public @NonNull byte[] getCustomBytes() {
        return customBytes;
    }

    public @NonNull StdBlobResultCode getStdBlobResultCode() {
        return stdBlobResultCode;
    }

    public boolean failed() {
        return stdBlobResultCode.failed();
    }

    public boolean success() {
        return stdBlobResultCode.success();
    }

    @Override
    public String toString() {
        return "StdBlobResult [stdBlobResultCode=" + stdBlobResultCode + ", customBytes="
                + Arrays.toString(customBytes) + ']';
    }

}
