/*
 * Decodes a peer's answer to an upload-related user data control point request, and builds the
 * outgoing upload requests. GCUDCPR_Packet.create reads the op code and response code, then passes
 * the op code and the remaining decoder to the constructor here. The constructor reads a layout
 * chosen by the op code, and only when the response code is SUCCESS. Fields that an answer does
 * not carry stay null or -1. The static encode methods build the begin, chunk, finish, cancel and
 * processing-status request bytes that lead to these answers.
 */
package com.ralrevio.connector.packets.gymconn.udcp;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.connector.capabilities.fitequip.FEUserDataControlPoint;
import com.ralrevio.connector.data.BTLEDataStream;

public class GCUDCPR_ItemUploadPacket extends GCUDCPR_Packet {

    /**
     * One-byte error code found in begin, finish and chunk answers. A received byte is turned back
     * into a constant through fromCode.
     */
    public enum GCUDCP_UploadErrorCode {

        // Communication & Supported upload items handling related errors...
        NONE(0),
        TEMPORARILY_BUSY(1),

        UNSUPPORTED_UPLOAD_ITEM(30),
        UNSUPPORTED_UPLOAD_ITEM_FORMAT(31),
        WRONG_STATE(32),

        // Upload process related errors...
        NO_UPLOAD_IN_PROGRESS(50),                            // returned when we receive, data chunks, finalize requests, etc
        NO_UPLOAD_IN_PROGRESS_PREV_INACTIVITY_TIMEOUT_FAIL(51),    // returned when we receive, data chunks, etc, 
        // after a previous inactivity timeout
        NO_UPLOAD_IN_PROGRESS_PREV_UPLOAD_TIMEOUT_FAIL(52),    // returned when we receive, data chunks, etc, 
        // after a previous upload timeout
        FAILURE_BAD_SEQ_NUM(60),                    // returned when we receive a seq num that's just wrong
        FAILURE_MAXIMUM_UPLOAD_SIZE_EXCEEDED(61),            // returned when an upload file exceeds the max we can support
        FAILURE_INACTIVITY_TIMEOUT(62),                    // returned when an upload fails due to no data received 
        // in inactivity timeout period
        FAILURE_UPLOAD_TIMEOUT(63),
        FAILURE_UPLOAD_ITEM_TYPE_MISMATCH(64),
        USER_CANCELED(70),                    // returned if upload failed due to user canceling upload
        COMPLETE_BUT_SIZE_MISMATCH(80),            // returned if upload fails at finalization stage due to invalid/erroneous size
        COMPLETE_BUT_CRC_MISMATCH(81),                // returned if upload fails at finalization stage due to invalid CRC
        REMOVED_90(90),
        REMOVED_91(91),
        REMOVED_92(92),
        // Internal error codes...
        INTERNAL_FAILURE_PEER_RESPONSE_SIZE(200),
        INTERNAL_FAILURE_PEER_RESPONSE_MISMATCH(201),
        INTERNAL_FAILURE_PEER_RESPONSE_TIMEOUT(202),
        INTERNAL_FAILURE_PEER_RESPONSE_BAD_SEQ_NUM(203),
        INTERNAL_FAILURE_BUFFER_FULL(204),
        ;

        private final int code;

        /**
         * Filled once by the static block from values(), keyed by code. A byte with no constant,
         * such as 33, has no entry here.
         */
        @NonNull
        private static final SparseArray<GCUDCP_UploadErrorCode> codeMap = new SparseArray<>();

        static {
            for (GCUDCP_UploadErrorCode t : GCUDCP_UploadErrorCode.values()) {
                codeMap.put(t.getCode(), t);
            }
        }

        GCUDCP_UploadErrorCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        @Nullable
        public static GCUDCP_UploadErrorCode fromCode(int code) {
            return codeMap.get(code);
        }
    }

    @Nullable
    private final GCUDCP_UploadErrorCode error;

    /**
     * Holds -1 unless a successful SEND_UPLOAD_CHUNK answer was decoded.
     */
    private final int seqNumber;

    /**
     * This field and the two issue fields below hold -1 unless a successful
     * REQUEST_UPLOAD_PROCESSING_STATUS answer was decoded.
     */
    private final int processingProgress;

    private final int fatalUploadIssues;

    private final int warningUploadIssues;

    /**
     * Null unless a successful BEGIN_UPLOAD, FINISH_UPLOAD or CANCEL_UPLOAD answer was decoded.
     */
    @Nullable
    private final FEUserDataControlPoint.FEItemType itemType;

    @NonNull
    private final GCUDCP_OpCode opCode;

    /**
     * The decoder must already be past the op code and response code bytes, which is how create
     * leaves it.
     */
    protected GCUDCPR_ItemUploadPacket(@NonNull GCUDCP_OpCode opCode, @NonNull GCUDCP_RspCode rspCode, @NonNull Decoder decoder)
            throws PacketDecodingError {
        super(Type.GCUDCPR_ItemUploadPacket, rspCode);

        this.opCode = opCode;

        // Temporaries let each final field be assigned exactly once after the switch. Null and -1
        // mark a field the answer did not carry.
        FEUserDataControlPoint.FEItemType tmpFEItemType = null;
        GCUDCP_UploadErrorCode tmpError = null;
        int tmpSeqNumber = -1;
        int tmpProcessingProgress = -1;
        int tmpFatalUploadIssues = -1;
        int tmpWarningUploadIssues = -1;

        // A failure answer carries no fields, and they keep the defaults above.
        if (success()) switch (opCode) {
            case REQUEST_UPLOAD_PROCESSING_STATUS:
                // Three single bytes, read in this order: progress, then fatal issues, then
                // warning issues.
                tmpProcessingProgress = decoder.uint8();
                tmpFatalUploadIssues = decoder.uint8();
                tmpWarningUploadIssues = decoder.uint8();
                break;

            // create never routes these op codes here, so getting one means the constructor was
            // called with the wrong op code. Decoding fails.
            case NONE:
            case UPDATE_USER_INFO:
            case REQUEST_SUPPORTED_WORKOUT_PROGRAM_FORMATS:
            case BEGIN_UPLOAD_ISSUES_FETCH:
            case CANCEL_UPLOAD_ISSUES_FETCH:
                throw new PacketDecodingError("GCUDCPR_ItemUploadPacket invalid opCode " + opCode);

            // Reads a two-byte item type, then a one-byte error code. For example, an error byte
            // of 61 gives FAILURE_MAXIMUM_UPLOAD_SIZE_EXCEEDED, while 33 throws.
            case BEGIN_UPLOAD:
            case FINISH_UPLOAD:
                int tmpItemTypeValue1 = decoder.uint16();
                tmpFEItemType = FEUserDataControlPoint.FEItemType.fromCode(tmpItemTypeValue1);
                if (tmpFEItemType == null) {
                    throw new PacketDecodingError("GCUDCPR_ItemUploadPacket invalid FEItemType " + tmpItemTypeValue1);
                }

                int tmpErrorValue1 = decoder.uint8();
                tmpError = GCUDCP_UploadErrorCode.fromCode(tmpErrorValue1);
                if (tmpError == null) {
                    throw new PacketDecodingError("GCUDCPR_ItemUploadPacket invalid GCUDCP_UploadErrorCode " + tmpErrorValue1);
                }
                break;

            // Reads the chunk's sequence byte before its error byte.
            case SEND_UPLOAD_CHUNK:
                tmpSeqNumber = decoder.uint8();

                int tmpErrorValue2 = decoder.uint8();
                tmpError = GCUDCP_UploadErrorCode.fromCode(tmpErrorValue2);
                if (tmpError == null) {
                    throw new PacketDecodingError("GCUDCPR_ItemUploadPacket invalid uploadErrorCode " + tmpErrorValue2);
                }
                break;

            // Carries only the item type, so error stays null for a cancel answer.
            case CANCEL_UPLOAD:
                int tmpItemTypeValue2 = decoder.uint16();
                tmpFEItemType = FEUserDataControlPoint.FEItemType.fromCode(tmpItemTypeValue2);
                if (tmpFEItemType == null) {
                    throw new PacketDecodingError("GCUDCPR_ItemUploadPacket invalid FEItemType " + tmpItemTypeValue2);
                }
                break;

            default:
                break;
        }

        this.itemType = tmpFEItemType;
        this.error = tmpError;
        this.seqNumber = tmpSeqNumber;
        this.processingProgress = tmpProcessingProgress;
        this.fatalUploadIssues = tmpFatalUploadIssues;
        this.warningUploadIssues = tmpWarningUploadIssues;
    }

    /**
     * Writes one op code byte, one sequence byte, then the chunk bytes unchanged. The sequence
     * byte of the matching answer is read into seqNumber.
     */
    public static byte[] encodeSendChunkReq(int chunkSequenceNumber, @NonNull byte[] bytes) {
        Encoder encoder = new Encoder();
        encoder.uint8(GCUDCP_OpCode.SEND_UPLOAD_CHUNK.getCode());
        encoder.uint8(chunkSequenceNumber);
        encoder.bytes(bytes);
        return encoder.toByteArray();
    }

    /**
     * Takes no parameters, so the whole request is the single op code byte.
     */
    public static byte encodeGetUploadProcessingStatusReq() {
        return (byte) GCUDCP_OpCode.REQUEST_UPLOAD_PROCESSING_STATUS.getCode();
    }

    @Nullable
    public GCUDCP_UploadErrorCode getError() {
        return error;
    }

    public int getFatalUploadIssues() {
        return fatalUploadIssues;
    }

    @Nullable
    public FEUserDataControlPoint.FEItemType getItemType() {
        return itemType;
    }

    @NonNull
    public GCUDCP_OpCode getOpCode() {
        return opCode;
    }

    public int getProcessingProgress() {
        return processingProgress;
    }

    public int getSeqNumber() {
        return seqNumber;
    }

    public int getWarningUploadIssues() {
        return warningUploadIssues;
    }

    @NonNull
    public static byte[] encodeBeginUploadReq(@NonNull FEUserDataControlPoint.FEUploadItem uploadItem) {
        Encoder encoder = new Encoder();
        encoder.uint8(GCUDCP_OpCode.BEGIN_UPLOAD.getCode());
        encoder.uint16(uploadItem.getItemType().getCode());
        encoder.uint16(uploadItem.getVendor().getCode());
        encoder.uint8(uploadItem.getItemFormatID());
        return encoder.toByteArray();
    }

    /**
     * A single op code byte, even though the answer carries an item type.
     */
    public static byte encodeCancelReq() {
        return (byte) GCUDCP_OpCode.CANCEL_UPLOAD.getCode();
    }

    /**
     * Length and CRC16 are both taken over the full upload data. The layout is op code (1), item
     * type (2), size (4) and CRC (2), nine bytes in total. The size is held as a long to pass to
     * uint32.
     */
    public static byte[] encodeFinishUploadReq(@NonNull FEUserDataControlPoint.FEUploadItem uploadItem) {
        long uploadFileSize = uploadItem.getUploadData().length;
        int uploadDataContentCRC16 = BTLEDataStream.computeCRC16(uploadItem.getUploadData());

        Encoder encoder = new Encoder();
        encoder.uint8(GCUDCP_OpCode.FINISH_UPLOAD.getCode());
        encoder.uint16(uploadItem.getItemType().getCode());
        encoder.uint32(uploadFileSize);
        encoder.uint16(uploadDataContentCRC16);
        return encoder.toByteArray();
    }
}
