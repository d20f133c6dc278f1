/*
 * Holds one blob response decoded by StdBlobReceiver.decodeStdBlobRsp. The package-private
 * constructor keeps creation inside this package.
 */
package com.ralrevio.connector.packets.bolt.blob;

import androidx.annotation.NonNull;

import java.util.Arrays;

public class StdBlobRsp {

    private final int requestId;
    /**
     * Has no getter and appears only in toString.
     */
    private final int sequence;
    private final @NonNull StdBlobResultCode stdBlobResultCode;
    /**
     * Everything after the result code in the decoded response.
     */
    private final @NonNull byte[] customBytes;

    StdBlobRsp(int requestId, int sequence, @NonNull StdBlobResultCode stdBlobResultCode,
            @NonNull byte[] customBytes) {
        this.requestId = requestId;
        this.sequence = sequence;
        this.stdBlobResultCode = stdBlobResultCode;
        this.customBytes = customBytes;
    }

    public @NonNull byte[] getCustomBytes() {
        return customBytes;
    }

    public int getRequestId() {
        return requestId;
    }

    public @NonNull StdBlobResultCode getStdBlobResultCode() {
        return stdBlobResultCode;
    }

    @Override
    public String toString() {
        return "StdBlobRsp [reqId=" + requestId + " seq=" + sequence + " result=" + stdBlobResultCode + " custom="
                + Arrays.toString(customBytes) + ']';
    }
}
