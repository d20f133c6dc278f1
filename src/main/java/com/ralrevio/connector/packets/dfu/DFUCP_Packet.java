/*
 * Base type for DFU control point packets and the entry point that turns incoming data into one.
 * create reads an op code, copies the remaining bytes as parameters, and picks a subclass.
 * Response packets go on to DFUCPR_Packet.create, which chooses a class by the request op code
 * echoed in those parameters. Op codes that have no incoming packet class give null.
 */
package com.ralrevio.connector.packets.dfu;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dfu.response.DFUCPR_Packet;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public abstract class DFUCP_Packet extends Packet {

    /**
     * Receipt notification parameters begin at the first byte of the params array, because the op
     * code has already been consumed.
     */
    protected static final int DFUCP_RECEIPT_NOTIFICATION_PARAMS_OFFSET = 0;

    public static class DFUCP_OpCode {
        public static final int NULL                      = 0x00;
        public static final int START_DFU                 = 0x01;
        public static final int INIT_DFU_PARAMS           = 0x02;
        public static final int RECEIVE_FIRMWARE_IMAGE    = 0x03;
        public static final int VALIDATE_FIRMWARE         = 0x04;
        public static final int ACTIVATE_AND_RESET        = 0x05;
        public static final int RESET_SYSTEM              = 0x06;
        public static final int REPORT_RECEIVED_SIZE      = 0x07;
        public static final int RECEIPT_NOTIFICATION_REQUEST = 0x08;
        public static final int RESPONSE_CODE             = 0x10;
        public static final int RECEIPT_NOTIFICATION      = 0x11;
        public static final int REQUEST_PRODUCT_ID        = 0x30;
        public static final int EXIT_DFU                  = 0x31;
        public static final int HARD_RESET                = 0x32;

        /**
         * Source-only marker that lets lint check int op code values; it has no runtime effect.
         */
        @Retention(RetentionPolicy.SOURCE)
        @IntDef({NULL, START_DFU, INIT_DFU_PARAMS, RECEIVE_FIRMWARE_IMAGE, VALIDATE_FIRMWARE,
                ACTIVATE_AND_RESET, RESET_SYSTEM, REPORT_RECEIVED_SIZE, RECEIPT_NOTIFICATION_REQUEST,
                RESPONSE_CODE, RECEIPT_NOTIFICATION, REQUEST_PRODUCT_ID, EXIT_DFU, HARD_RESET})
        public @interface DFUCP_OpCodeEnum {}
    }

    public DFUCP_Packet(@NonNull Type type) {
        super(type);
    }

    @Nullable
    static public DFUCP_Packet create(Decoder decoder) {
        assert decoder != null;
        int opCode = decoder.uint8();
        // Subclasses receive only the bytes after the op code; for 10 01 01 this passes 01 01,
        // which becomes a start DFU response with SUCCESS.
        byte[] params = decoder.copyRemaining();
        switch (opCode) {
            case DFUCP_OpCode.RESPONSE_CODE:
                return DFUCPR_Packet.create(params);
            case DFUCP_OpCode.RECEIPT_NOTIFICATION:
                return new DFUCP_ReceiptNotificationPacket(params);
            case DFUCP_OpCode.REQUEST_PRODUCT_ID:
                return new DFUCP_RequestProductIdPacket(params);
            default:
                return null;
        }
    }
}
