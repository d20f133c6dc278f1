/*
 * Base for ATCP packets and the entry point for decoding them. create reads one type byte, maps it
 * through ATCP_TypeCode, and hands the rest of the decoder to the event or response factory. Both
 * enums map wire codes to constants by a linear search over a cached values() array, and return
 * null or a caller default for unknown codes. The request encoders in the response classes take
 * their first byte from ATCP_OpCode.
 */
package com.ralrevio.connector.packets.atcp;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

public abstract class ATCP_Packet extends Packet {

    private static final @NonNull Logger L = new Logger("ATCP_Packet");

    protected ATCP_Packet(@NonNull Type type) {
        super(type);
    }

    public enum ATCP_OpCode {

        GET_HUB_HEIGHT(0x01),
        SET_HUB_HEIGHT(0x02),

        GET_WHEEL_BASE(0x03),
        SET_WHEEL_BASE(0x04),

        GET_TARGET_TILT(0x65),
        SET_TARGET_TILT(0x66),
        GET_TILT_MODE(0x67),
        GET_TILT(0x68),
        GET_TILT_LIMITS(0x69);

        /**
         * Cached once because values() returns a new array on each call, and fromCode scans this
         * array.
         */
        public static final @NonNull ATCP_OpCode[] VALUES = values();

        private final int code;

        ATCP_OpCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Returns def instead of null when no constant has the code, e.g. fromCode(0x05, GET_TILT)
         * yields GET_TILT.
         */
        public static @NonNull ATCP_OpCode fromCode(int code, @NonNull ATCP_OpCode def) {
            ATCP_OpCode value = fromCode(code);
            return value != null ? value : def;
        }

        public static @Nullable ATCP_OpCode fromCode(int code) {
            for (ATCP_OpCode value : VALUES)
                if (value.code == code)
                    return value;
            return null;
        }
    }

    public enum ATCP_TypeCode {

        EVENT_PACKET(0xFD),
        RESPONSE_PACKET(0xFE);

        public static final @NonNull ATCP_TypeCode[] VALUES = values();

        private final int code;

        ATCP_TypeCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public static @NonNull ATCP_TypeCode fromCode(int code, @NonNull ATCP_TypeCode def) {
            ATCP_TypeCode value = fromCode(code);
            return value != null ? value : def;
        }

        public static @Nullable ATCP_TypeCode fromCode(int code) {
            for (ATCP_TypeCode value : VALUES)
                if (value.code == code)
                    return value;
            return null;
        }
    }

    public static @Nullable ATCP_Packet create(@NonNull Decoder decoder) throws PacketDecodingError {

        // Consumes the first byte, so the decoder passed on is positioned at the byte after the
        // type code.
        final int typeCodeByte = decoder.uint8();
        final ATCP_TypeCode typeCode = ATCP_TypeCode.fromCode(typeCodeByte);

        if (typeCode == null) {
            // An unknown type byte such as 0x00 is logged and yields null rather than throwing.
            L.e("create invalid type code", typeCodeByte);
            return null;
        }

        switch (typeCode) {
        case EVENT_PACKET:
            return ATCPE_Packet.create(decoder);
        case RESPONSE_PACKET:
            return ATCPR_Packet.create(decoder);
        }

        Logger.assert_("Unexpected type code " + typeCode);
        return null;
    }
}
