package com.ralrevio.connector.packets.dfu.response;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dfu.DFUCP_Packet;

/**
 * DFUCP is the "Device Firmware Update Control Point" protocol we use to manage updating our Firmware Over The Air (OTA).<br>
 * <br>
 * The DFUCPR_Packet is a response to a DCUCP Packet sent from us to the peripheral to provide feedback regarding our firmware update requests.<br>
 * <br>
 * This is a abstract super class and all DFUCPR_Packets will derive from this. The create() method will correctly instantiate the appropriate type of
 * DFUCPR_Packet sub class.<br>
 * <br>
 * See {@link DFUCP_Packet} for some more detailed explanation on how this protocol works.
 * <p>
 * This packet is sent from the peripheral to the app in response to a DFUCP_Packet op code.
 */
public abstract class DFUCPR_Packet extends DFUCP_Packet {

    final private static Logger log = new Logger("DFUCPR_Packet");

    /** RSP byte index */
    protected static final int DFUCP_RESPONSE_TO_OPCODE_OFFSET   = 0;

    /** RSP byte index */
    protected static final int DFUCP_RESPONSE_CODE_OFFSET        = 1;

    /** RSP OTA_PARAMS byte index */
    protected static final int DFUCP_RESPONSE_PARAMS_OFFSET      = 2;

    /**
     * RSP codes<br>
     * DFUCP_RESPONSE_CODE_OFFSET
     */
    public enum DFUCPR_RspCode {
        CRC_ERROR(0x05),
        INVALID_STATE(0x02),
        NOT_SUPPORTED(0x03),          // OP Code not Supported
        NULL(0x00),
        OPERATION_FAILED(0x06),
        SIZE_EXCEEDS_LIMIT(0x04),
        SUCCESS(0x01),
        /**
         * 0xFF narrows to byte -1. fromCode compares bytes on both sides, so a received 0xFF still
         * matches this constant.
         */
        UNSPECIFIED_ERROR(0xFF),      // Unspecified Error
        ;

        private final byte code;

        DFUCPR_RspCode(int value) {
            code = (byte) value;
        }

        public byte getCode() {
            return code;
        }

        /**
         * values() returns a fresh copy on every call, so the array is cached once for fromCode
         * lookups.
         */
        private static final DFUCPR_RspCode[] VALUES; static { VALUES = values(); }

        public static DFUCPR_RspCode fromCode(byte code) {
            for (DFUCPR_RspCode rspCode : VALUES) {
                if (rspCode.getCode() == code) {
                    return rspCode;
                }
            }
            // Any byte without a matching constant is reported as UNSPECIFIED_ERROR, never null,
            // so successfull() is simply false for unknown codes.
            return UNSPECIFIED_ERROR;
        }
    }

    private final DFUCPR_RspCode rspCode;

    public DFUCPR_Packet(Packet.Type type, byte[] pData) {
        super(type);
        // The response code sits in byte 1, so pData must hold at least two bytes.
        rspCode = DFUCPR_RspCode.fromCode(pData[DFUCP_RESPONSE_CODE_OFFSET]);
    }

    /** Did this command succeed ? */
    public boolean successfull() {
        return rspCode == DFUCPR_RspCode.SUCCESS;
    }

    /**
     * Return the response code included in this Packet.
     */
    public DFUCPR_RspCode getRspCode() {
        return rspCode;
    }

    public static DFUCPR_Packet create(byte[] pData) {
        // Byte 0 names the request op code this response answers, and that op code picks the sub
        // class.
        DFUCP_OpCode code = DFUCP_OpCode.fromCode(pData[DFUCP_RESPONSE_TO_OPCODE_OFFSET]);

        switch (code) {
        case START_DFU:
            return new DFUCPR_StartDfuPacket(pData);
        case INIT_DFU_PARAMS:
            return new DFUCPR_InitDfuParamsPacket(pData);
        case RECEIVE_FIRMWARE_IMAGE:
            return new DFUCPR_RecieveFirmwareImagePacket(pData);
        case VALIDATE_FIRMWARE:
            return new DFUCPR_ValidateFirmwarePacket(pData);
        case REPORT_RECEIVED_SIZE:
            return new DFUCPR_ReportReceivedSizePacket(pData);
        }

        // Op codes without a response sub class end up here, so callers get null and must check
        // for it.
        log.e("create unexpected FCPR op code", code);
        return null;
    }
}
