/*
 * Represents the device's answer to starting or cancelling an upload-issues fetch, and builds both
 * one-byte requests.
 */
package com.ralrevio.connector.packets.gymconn.udcp;

import android.support.annotation.NonNull;

/**
 * Response to BEGIN_UPLOAD_ISSUES_FETCH or CANCEL_UPLOAD_ISSUES_FETCH. Nothing follows the response
 * code; the issues themselves arrive as GCUDCPE_UploadIssuesPacket events.
 */
public class GCUDCPR_UploadIssuesPacket extends GCUDCPR_Packet {

    /**
     * The constructor is protected, so only code in this package or a subclass can create one.
     */
    protected GCUDCPR_UploadIssuesPacket(@NonNull GCUDCP_RspCode rspCode) {
        super(Type.GCUDCPR_UploadIssuesPacket, rspCode);
    }

    /**
     * The request is the op code byte alone.
     */
    @NonNull
    public static byte[] encodeGetAllIssuesReq() {
        // getCode() is cast to byte; a code above 127 keeps its low eight bits.
        return new byte[]{(byte) GCUDCP_OpCode.BEGIN_UPLOAD_ISSUES_FETCH.getCode()};
    }

    public static byte encodeCancelReq() {
        // Returns a bare byte, unlike the one-element array from encodeGetAllIssuesReq.
        return (byte) GCUDCP_OpCode.CANCEL_UPLOAD_ISSUES_FETCH.getCode();
    }

    @Override
    public String toString() {
        return "GCUDCPR_UploadIssuesPacket [" + getRspCode() + "]";
    }
}
