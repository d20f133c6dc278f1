/*
 * Decodes the payload of the three upload-status events: an error code, the counts of fatal and
 * warning issues when processing finishes, and a processing progress value. GCUDCPE_Packet.create
 * reads the event code and passes it in, together with the decoder positioned just after that
 * code. The constructor reads one or two unsigned bytes depending on the code and leaves the other
 * fields at sentinel values.
 */
package com.ralrevio.connector.packets.gymconn.udcp;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * A class representing a "UploadErrorPacket", "UploadProcessingFinishedPacket", "UploadItemProcessingProgressPacket"
 * received from the Gym
 *
 */
public class GCUDCPE_ItemUploadPacket extends GCUDCPE_Packet {

    /**
     * Tells which of the fields below hold decoded data; the others keep their sentinels of 0 or
     * -1.
     */
    private final int eventCode;

    // Only set for UPLOAD_ERROR (uCode = 11), otherwise 0
    private final int errorCode;

    // Only set for UPLOAD_PROCESSING_FINISHED (uCode = 12), otherwise -1
    private final int numFatalIssues;
    private final int numWarningIssues;

    // Only set for UPLOAD_ITEM_PROCESSING_PROGRESS (uCode = 13), otherwise -1
    private final int uploadProgress;


    public GCUDCPE_ItemUploadPacket(@NonNull Decoder decoder, int eventCode) throws Packet.PacketDecodingError {
        super(Type.GCUDCPE_ItemUploadPacket);
        this.eventCode = eventCode;

        // Sentinels for the fields the current event does not carry; they are copied into the
        // final fields at the end, so each final field is assigned exactly once.
        int errorCode = 0;
        int numFatalIssues = -1;
        int numWarningIssues = -1;
        int progress = -1;

        // A code that matches no case reads no bytes, so every field keeps its sentinel.
        switch (this.eventCode) {
            case GCUDCPE_Packet.GCUDCP_EventCode.UPLOAD_ERROR:
                errorCode = decoder.uint8();
                break;
            case GCUDCPE_Packet.GCUDCP_EventCode.UPLOAD_PROCESSING_FINISHED:
                // The wire order is the fatal count first and then the warning count, for example
                // bytes 02 05 give 2 fatal and 5 warning issues.
                numFatalIssues = decoder.uint8();
                numWarningIssues = decoder.uint8();
                break;
            case GCUDCPE_Packet.GCUDCP_EventCode.UPLOAD_ITEM_PROCESSING_PROGRESS:
                progress = decoder.uint8();
                break;
            // These codes are decoded by GCUDCPE_UserInfoInEffectPacket or
            // GCUDCPE_UploadIssuesPacket, so reaching this class with one of them is a decoding
            // error.
            case GCUDCPE_Packet.GCUDCP_EventCode.NONE:
            case GCUDCPE_Packet.GCUDCP_EventCode.USER_INFO_IN_EFFECT_EVENT:
            case GCUDCPE_Packet.GCUDCP_EventCode.UPLOAD_ISSUE_FETCHED:
            case GCUDCPE_Packet.GCUDCP_EventCode.UPLOAD_ISSUE_FETCHING_COMPLETE:
                throw new Packet.PacketDecodingError("GCUDCPE_ItemUploadPacket unexpected opCode " + this.eventCode);
        }

        this.errorCode = errorCode;
        this.numFatalIssues = numFatalIssues;
        this.numWarningIssues = numWarningIssues;
        this.uploadProgress = progress;
    }

    public int getEventCode() {
        return eventCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getNumFatalIssues() {
        return numFatalIssues;
    }

    public int getNumWarningIssues() {
        return numWarningIssues;
    }

    public int getUploadProgress() {
        return uploadProgress;
    }
}
