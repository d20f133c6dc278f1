/*
 * Turns bytes received on the DFU4 control point into typed packet objects, and holds the opcode
 * and request-type codes that the request encoders in its subclasses write. create reads one
 * opcode byte and maps it with DFU4CP_OpCode.fromCode. It then copies the rest as a payload and,
 * for four opcodes, checks a minimum payload length before building the matching subclass. Every
 * other case yields null.
 */
package com.ralrevio.connector.packets.dfu4;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dfu4.response.DFU4CPR_Packet;

/**
 * Represents the decoded packet of data sent over a DFU4 control point BTLE characteristic.
 */
public abstract class DFU4CP_Packet extends Packet {

    @NonNull
    private static final Logger L = new Logger("DFU4CP_Packet");

    /**
     * OpCodes for DFU4CP Indicate packets
     */
    public enum DFU4CP_OpCode {
        /**
         * Also the value fromCode returns for any unmatched code, so an unknown opcode ends up in
         * the default branch of create.
         */
        NULL(0x0),
        START_DFU(0x1),
        INIT_DFU_PARAMS(0x2),
        RECEIVE_FIRMWARE_IMAGE(0x3),
        VALIDATE_FIRMWARE(0x4),
        ACTIVATE_AND_RESET(0x5),
        RESET_SYSTEM(0x6),
        REPORT_RECEIVED_SIZE(0x7),
        RECEIPT_NOTIFICATION_REQUEST(0x8),
        RESPONSE_CODE(0x10),
        RECEIPT_NOTIFICATION(0x11),
        REQUEST_DFU_INFO(0x30),
        REQUEST_PRODUCT_INFO(0x31),
        EXIT_DFU(0x32);

        /**
         * Cached once because values() builds a new array on every call, and fromCode scans it on
         * each decode.
         */
        @NonNull
        private static final DFU4CP_OpCode[] VALUES = DFU4CP_OpCode.values();

        private final byte code;

        DFU4CP_OpCode(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        /**
         * Linear scan comparing the stored byte, widened to int, with the argument. All codes here
         * are below 0x80, so they match their positive int values: 0x11 gives RECEIPT_NOTIFICATION
         * and 0x20 gives NULL. Never returns null.
         */
        public static DFU4CP_OpCode fromCode(int code) {
            for (DFU4CP_OpCode type : DFU4CP_OpCode.VALUES) {
                if (type.getCode() == code) {
                    return type;
                }
            }
            return DFU4CP_OpCode.NULL;
        }
    }

    /**
     * Enum for specifying the data type included in an Initialize DFU Parameters packet
     */
    public enum DFU4CP_ReqCode {
        NULL(0x00),
        REQ_OP_CODE_SD(0x01),                   // SoftDevice
        REQ_OP_CODE_BL(0x02),                   // BootLoader
        REQ_OP_CODE_SD_AND_BL(0x03),            // SoftDevice and BootLoader
        REQ_OP_CODE_APP(0x04);                  // Application Image


        @NonNull
        private static final DFU4CP_ReqCode[] VALUES = DFU4CP_ReqCode.values();

        private final byte code;

        DFU4CP_ReqCode(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        /**
         * Same lookup as DFU4CP_OpCode.fromCode: 0x04 gives REQ_OP_CODE_APP, and any code outside
         * 0x00 to 0x04 gives NULL.
         */
        public static DFU4CP_ReqCode fromCode(int code) {
            for (DFU4CP_ReqCode type : DFU4CP_ReqCode.VALUES) {
                if (type.getCode() == code) {
                    return type;
                }
            }
            return DFU4CP_ReqCode.NULL;
        }
    }

    /**
     * DFU4CP_Packet constructor
     * @param type The packet type
     */
    public DFU4CP_Packet(@NonNull Packet.Type type) {
        super(type);
    }

    /**
     * Consumes the opcode byte and the rest of the decoder. Returns null for an unknown opcode, an
     * opcode not handled below, or a payload shorter than the target needs.
     */
    @Nullable
    public static DFU4CP_Packet create(@NonNull Decoder d) {
        int opCodeInt = d.uint8();

        DFU4CP_OpCode opCode;

        opCode = DFU4CP_OpCode.fromCode(opCodeInt);

        if (opCode == null) {
            L.e("create invalid opCode", opCodeInt);
            return null;
        }

        // The payload excludes the opcode, so each subclass constructor reads its fields starting
        // at index 0.
        byte[] pData = d.copyRemaining();

        DFU4CP_Packet dfu = null;

        // Each minimum matches the bytes the target constructor reads without its own check: four
        // for the receipt count and for DFU info, and three for product id plus hardware version.
        // Two bytes are required before DFU4CPR_Packet.create is called.
        switch (opCode) {
            case RESPONSE_CODE:
                if (pData.length >= 2) {
                    dfu = DFU4CPR_Packet.create(pData);
                } else {
                    L.e("create invalid length", opCode, pData.length);
                }
                break;
            case RECEIPT_NOTIFICATION:
                if (pData.length >= 4) {
                    dfu = new DFU4CP_ReceiptNotificationPacket(pData);
                } else {
                    L.e("create invalid length", opCode, pData.length);
                }
                break;
            case REQUEST_DFU_INFO:
                if (pData.length >= 4) {
                    dfu = new DFU4CP_RequestDfuInfoPacket(pData);
                } else {
                    L.e("create invalid length", opCode, pData.length);
                }
                break;
            case REQUEST_PRODUCT_INFO:
                if (pData.length >= 3) {
                    dfu = new DFU4CP_RequestProductInfoPacket(pData);
                } else {
                    L.e("create invalid length", opCode, pData.length);
                }
                break;
            // NULL and every request-direction opcode, such as START_DFU, land here and produce
            // null without a log entry.
            default:
                break;
        }
        return dfu;
    }
}
