/*
 * Decodes responses to DFU control point requests, whose parameters begin with the echoed request
 * op code followed by a one-byte result. The base constructor turns that result into a
 * DFUCPR_RspCode, and create picks the subclass that matches the echoed op code. Subclasses read
 * any extra data from offset 2.
 */
package com.ralrevio.connector.packets.dfu.response;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dfu.DFUCP_Packet;

public abstract class DFUCPR_Packet extends DFUCP_Packet {

    // The 1st byte of packet data is ALWAYS the echoed op code requested
    protected static final int DFUCP_RESPONSE_TO_OPCODE_OFFSET = 0;

    // The 2nd byte of packet data is ALWAYS the response code
    protected static final int DFUCP_RESPONSE_CODE_OFFSET = 1;

    // Trailing param data always starts at offset 2 and its format is packet dependent
    protected static final int DFUCP_RESPONSE_PARAMS_OFFSET = 2;

    public enum DFUCPR_RspCode {
        NULL                    (0x00),
        SUCCESS                 (0x01),
        INVALID_STATE           (0x02),
        NOT_SUPPORTED           (0x03),
        SIZE_EXCEEDS_LIMIT      (0x04),
        CRC_ERROR               (0x05),
        OPERATION_FAILED        (0x06),
        UNSPECIFIED_ERROR       (0xFF);

        private final byte code;

        DFUCPR_RspCode(int code) {
            // Codes are kept as signed bytes, so 0xFF is stored as -1 and matches the raw byte
            // read from a packet.
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        /**
         * Cached because values() builds a new array on each call.
         */
        private static final DFUCPR_RspCode[] VALUES = DFUCPR_RspCode.values();

        @NonNull
        public static DFUCPR_RspCode fromCode(byte code) {
            for (DFUCPR_RspCode type : VALUES) {
                if (type.getCode() == code)
                    return type;
            }
            // Any byte not in the table, such as 0x07, maps to UNSPECIFIED_ERROR, the same as
            // 0xFF.
            return UNSPECIFIED_ERROR;
        }

    }

    @NonNull
    private static final Logger L = new Logger("DFUCPR_Packet");

    @NonNull
    private final DFUCPR_RspCode rspCode;

    public DFUCPR_Packet(@NonNull Type type, @NonNull byte[] pData) {
        super(type);
        // The data must hold at least two bytes, or reading the result code throws.
        rspCode = DFUCPR_RspCode.fromCode(pData[DFUCP_RESPONSE_CODE_OFFSET]);
    }

    public boolean successfull() {
        return rspCode == DFUCPR_RspCode.SUCCESS;
    }

    @NonNull
    public DFUCPR_RspCode getRspCode() {
        return rspCode;
    }

    @Nullable
    static public DFUCPR_Packet create(byte[] pData) {
        assert pData != null;
        // The byte widens to a signed int; every op code matched below is under 0x80, so the sign
        // does not affect them.
        final int opCode = pData[DFUCP_RESPONSE_TO_OPCODE_OFFSET];
        switch (opCode) {
            case DFUCP_OpCode.START_DFU:
                return new DFUCPR_StartDfuPacket(pData);
            case DFUCP_OpCode.INIT_DFU_PARAMS:
                return new DFUCPR_InitDfuParamsPacket(pData);
            case DFUCP_OpCode.RECEIVE_FIRMWARE_IMAGE:
                return new DFUCPR_RecieveFirmwareImagePacket(pData);
            case DFUCP_OpCode.VALIDATE_FIRMWARE:
                return new DFUCPR_ValidateFirmwarePacket(pData);
            case DFUCP_OpCode.REPORT_RECEIVED_SIZE:
                return new DFUCPR_ReportReceivedSizePacket(pData);
            default:
                // Other echoed op codes, such as reset or activate, have no response class here,
                // so they are logged and give null.
                L.e("create unexpected FCPR op code", opCode);
                return null;
        }
    }

}
