/*
 * Decodes WCCP response bodies into typed response packets that carry a response code and a
 * connection id. The nested enum maps raw response-code bytes to constants through a lookup table
 * filled once at class load. create reads the inner opcode, the response code and an optional
 * connection id, then picks the subclass by inner opcode.
 */
package com.ralrevio.connector.packets.wccp;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decode;

public class WCCPR_Packet extends WCCP_Packet {

    public enum WCCPR_RspCode {
        NOT_SUPPORTED(3),
        RESERVED(0),
        SUCCESS(1),
        UNKNOWN_OPCODE(2),
        UNSPECIFIED_ERROR(4),
        ;

        /**
         * The table is keyed by the numeric code, so the declaration order of the constants does
         * not matter for lookup.
         */
        private static final SparseArray<WCCPR_RspCode> CODE_LOOKUP = new SparseArray<>();

        static {
            for (WCCPR_RspCode type : WCCPR_RspCode.values()) {
                CODE_LOOKUP.put(type.getCode(), type);
            }
        }

        private final byte code;

        WCCPR_RspCode(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        public boolean success() {
            return this == SUCCESS;
        }

        /**
         * Codes with no constant, such as 7, resolve to UNSPECIFIED_ERROR, so this never returns
         * null.
         */
        public static WCCPR_RspCode fromCode(int code) {
            WCCPR_RspCode type = CODE_LOOKUP.get(code);
            if (type != null) return type;
            return UNSPECIFIED_ERROR;
        }
    }

    private final int connectionId;

    @NonNull
    private final WCCPR_RspCode rspCode;

    public WCCPR_Packet(@NonNull Type type, @NonNull WCCPR_RspCode rspCode, int connectionId) {
        super(type);

        this.rspCode = rspCode;
        this.connectionId = connectionId;
    }

    public int getConnectionId() {
        return connectionId;
    }

    @NonNull
    public WCCPR_RspCode getRspCode() {
        return rspCode;
    }

    /**
     * Expects the bytes after the RESPONSE opcode: inner opcode, response code, and a connection
     * id only on success. With fewer than two bytes, the array reads throw.
     */
    public static @Nullable
    WCCPR_Packet create(final byte[] cmdRspBytes) {
        assert cmdRspBytes != null;

        int ucOffset = 0;
        final int innerOpCodeByte = Decode.uint8(cmdRspBytes[ucOffset++]);
        final int responseCodeByte = Decode.uint8(cmdRspBytes[ucOffset++]);
        final int innerOpCode = innerOpCodeByte;

        WCCPR_RspCode responseCode = WCCPR_RspCode.fromCode(responseCodeByte);
        assert (responseCode != null);

        final int connectionId;
        // Non-success responses, and echoes such as PING, carry no connection id byte, so -1 is stored instead.
        if (responseCode.success() && ucOffset < cmdRspBytes.length) {
            connectionId = Decode.uint8(cmdRspBytes[ucOffset++]);
        } else {
            connectionId = -1;
        }

        // The inner opcode names the request being answered. Responses to other requests, such as
        // PING, yield null.
        switch (innerOpCode) {
            case WCCP_OpCode.CONNECTION_INIT:
                return new WCCPR_ConnectionInitPacket(responseCode, connectionId);

            case WCCP_OpCode.CONNECTION_APP_UUID:
                return new WCCPR_ConnectionAppUuidPacket(responseCode, connectionId);

            case WCCP_OpCode.CONNECTION_DEVICE_NAME:
                return new WCCPR_ConnectionDeviceNamePacket(responseCode, connectionId);

            case WCCP_OpCode.CONNECTION_APP_NAME:
                return new WCCPR_ConnectionAppNamePacket(responseCode, connectionId);

            case WCCP_OpCode.CONNECTION_CONFIRM:
                return new WCCPR_ConnectionConfirmPacket(responseCode, connectionId);

            default:

                return null;
        }
    }
}
