/*
 * Decodes DTCP response payloads into per-request subclasses that share a parsed response code;
 * these are the bytes that follow a RESPONSE opcode in DTCP_Packet.create. create needs the
 * answered opcode and a result byte, maps the result through DTCPR_RspCode.fromCode, and picks a
 * subclass by the answered opcode. Anything else returns null after a log entry.
 */
package com.ralrevio.connector.packets.dtcp.response;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.log.Log;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dtcp.DTCP_Packet;

/**
 * Represents the decoded DTCP Response packet.
 */
public abstract class DTCPR_Packet extends DTCP_Packet {
    @NonNull
    private static final String TAG = "DTCPR_Packet";

    // RSP toOp code   1
    // RSP Error       1
    // AdditInfo       n

    private static final int RESPONSE_TO_OPCODE_OFFSET = 0;
    private static final int RESPONSE_ERROR_OFFSET = RESPONSE_TO_OPCODE_OFFSET + 1;

    /**
     * DTCPR codes
     */
    enum DTCPR_RspCode {
        RESERVED(0x0),
        SUCCESS(0x1),
        UNSPECIFIED_ERROR(0x2),
        INIT_DATA_TRANSFER_FAILED(0x3),
        WRONG_STATE(0x4),
        OPCODE_NOT_SUPPORTED(0x5),
        NOT_READY(0x6),
        ENABLE_DEBUG_FAILED(0x7);

        /**
         * Keyed by each constant's byte code and filled once in the static block, so fromCode is a
         * single lookup.
         */
        private final static SparseArray<DTCPR_RspCode> CODE_LOOKUP = new SparseArray<>();

        static {
            for (DTCPR_RspCode type : DTCPR_RspCode.values()) CODE_LOOKUP.put(type.getCode(), type);
        }

        private final byte code;

        DTCPR_RspCode(int code) {
            this.code = (byte)code;
        }

        public byte getCode() {
            return code;
        }

        /**
         * Codes missing from the table map to UNSPECIFIED_ERROR, so the result is never null. That
         * includes any byte at or above 0x80, which arrives negative. 0x0 maps to RESERVED, not
         * SUCCESS.
         */
        @NonNull
        public static DTCPR_RspCode fromCode(byte code) {
            DTCPR_RspCode rsp = CODE_LOOKUP.get(code);
            if (rsp != null) return rsp;
            return DTCPR_RspCode.UNSPECIFIED_ERROR;
        }
    }

    @NonNull
    private final DTCPR_RspCode rspCode;

    protected DTCPR_Packet(@NonNull Packet.Type type, @NonNull DTCPR_RspCode rspCode) {
        super(type);
        this.rspCode = rspCode;
    }

    @NonNull
    public DTCPR_RspCode getRspCode() {
        return rspCode;
    }

    /**
     * True only for SUCCESS; RESERVED and every error code count as failure.
     */
    public boolean successful() {
        return rspCode == DTCPR_RspCode.SUCCESS;
    }

    // ////////////////////////////////////////////////////////////////////
    //
    // Static
    //
    // ////////////////////////////////////////////////////////////////////

    @Nullable
    public static DTCPR_Packet create(byte[] pData) {
        assert pData != null;

        // Rejects payloads of zero or one byte, since both the answered opcode and the result byte
        // are needed.
        if (pData.length <= RESPONSE_ERROR_OFFSET) {
            Log.e(TAG, "create invalid length", pData.length);
            return null;
        }

        // Signed byte read; the handled opcodes 0x03, 0x07 and 0x0a are all positive, so they
        // match the DTCP_OpCode constants directly.
        int opCodeInt = pData[RESPONSE_TO_OPCODE_OFFSET];

        @DTCP_OpCode.DTCP_OpCodeEnum
        int opCode = opCodeInt;

        DTCPR_RspCode rspCode = DTCPR_RspCode.fromCode(pData[RESPONSE_ERROR_OFFSET]);

        DTCPR_Packet rsp = null;

        switch (opCode) {
            case DTCP_OpCode.INIT_DATA_TRANSFER: {
                rsp = new DTCPR_InitDataTransferPacket(pData, rspCode);
                break;
            }
            case DTCP_OpCode.END_TRANSFER: {
                rsp = new DTCPR_EndTransferPacket(pData, rspCode);
                break;
            }
            case DTCP_OpCode.CONFIG_HASH: {
                rsp = new DTCPR_ConfigHashPacket(pData, rspCode);
                break;
            }
            // Any other answered opcode, such as PAGE_UPDATE, is logged and yields null.
            default:
                Log.e(TAG, "create unexpected DTCP op code", opCode);
                break;
        }

        return rsp;
    }

}
