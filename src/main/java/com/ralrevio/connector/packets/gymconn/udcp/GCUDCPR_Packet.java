/*
 * Base for decoded user data control point answers, holding the response code that every answer
 * carries. create reads the op code byte and then the response code byte, and rejects unknown
 * values. It then hands the rest of the decoder to the subclass that matches the op code.
 * Subclasses call success() to decide whether a payload follows.
 */
package com.ralrevio.connector.packets.gymconn.udcp;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;

public abstract class GCUDCPR_Packet extends GCUDCP_Packet {

    /**
     * Result byte in each answer, and only SUCCESS counts as success.
     */
    public enum GCUDCP_RspCode {
        NONE(0),
        SUCCESS(1),
        OP_CODE_NOT_SUPPORTED(2),
        INVALID_PARAMETER(3),
        OPERATION_FAILED(4),
        ;

        private final int code;

        /**
         * Built once from values(). An unknown code returns null from fromCode, and create rejects
         * that null.
         */
        @NonNull
        private static final SparseArray<GCUDCP_RspCode> codeMap = new SparseArray<>();

        static {
            for (GCUDCP_RspCode t : GCUDCP_RspCode.values()) {
                codeMap.put(t.getCode(), t);
            }
        }

        GCUDCP_RspCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public boolean success() {
            return this == SUCCESS;
        }

        @Nullable
        public static GCUDCP_RspCode fromCode(int code) {
            return codeMap.get(code);
        }
    }

    @NonNull
    private final GCUDCP_RspCode rspCode;

    protected GCUDCPR_Packet(@NonNull Type type, @NonNull GCUDCP_RspCode rspCode) {
        super(type);
        this.rspCode = rspCode;
    }

    @NonNull
    public GCUDCP_RspCode getRspCode() {
        return rspCode;
    }

    public boolean success() {
        return rspCode.success();
    }

    @NonNull
    public static GCUDCPR_Packet create(@NonNull Decoder decoder) throws PacketDecodingError {
        int opCodeValue = decoder.uint8();
        GCUDCP_OpCode opCode = GCUDCP_OpCode.fromCode(opCodeValue);
        if (opCode == null) {
            throw new PacketDecodingError("GCUDCPR_Packet invalid GCUDCP_OpCode " + opCodeValue);
        }

        int rspCodeValue = decoder.uint8();
        GCUDCP_RspCode rspCode = GCUDCP_RspCode.fromCode(rspCodeValue);
        if (rspCode == null) {
            throw new PacketDecodingError("GCUDCPR_Packet invalid GCUDCP_RspCode " + rspCodeValue);
        }

        // The upload op codes share one class that also receives the op code, because its payload
        // layout depends on it. The issues-fetch answers get no decoder, so no payload bytes are
        // read for them.
        switch (opCode) {
            case NONE:
                throw new PacketDecodingError("GCUDCPR_Packet unexpected opCode " + opCode);
            case UPDATE_USER_INFO:
                return new GCUDCPR_UserDataInputPacket(rspCode, decoder);
            case REQUEST_SUPPORTED_WORKOUT_PROGRAM_FORMATS:
                return new GCUDCPR_RequestSupportedWorkoutPacket(rspCode, decoder);
            case BEGIN_UPLOAD:
            case SEND_UPLOAD_CHUNK:
            case FINISH_UPLOAD:
            case CANCEL_UPLOAD:
            case REQUEST_UPLOAD_PROCESSING_STATUS:
                return new GCUDCPR_ItemUploadPacket(opCode, rspCode, decoder);
            case BEGIN_UPLOAD_ISSUES_FETCH:
            case CANCEL_UPLOAD_ISSUES_FETCH:
                return new GCUDCPR_UploadIssuesPacket(rspCode);
            // Reached only by an op code constant that has no case above.
            default:
                throw new AssertionError(opCode.name());
        }
    }
}
