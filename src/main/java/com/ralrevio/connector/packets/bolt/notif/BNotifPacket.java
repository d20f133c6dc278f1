/*
 * Reads the leading opcode of a notification message and passes the rest to the body decoder. Only
 * NOTIFEVENT has a body decoder, so every other opcode is logged and dropped as null. OpCode maps
 * between wire bytes and constants through a linear scan over a cached array.
 */
package com.ralrevio.connector.packets.bolt.notif;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.BPacket;

/**
 * Base for notification packets. Every message starts with one opcode byte that selects the body
 * decoder.
 */
public abstract class BNotifPacket extends BPacket {

    public enum OpCode {
        NOTIFEVENT(0x00),
        NOTIFEVENTLAST(0x01),
        CONNECT_ANCS(0x02),
        UNKNOWN_OP_CODE(0x03),
        ;

        @NonNull
        public final static OpCode[] VALUES = OpCode.values();

        private final byte code;

        OpCode(int code) {
            // The int is narrowed to a byte; every code here is 0..3, so nothing is lost.
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        /**
         * Returns null for a code with no constant.
         */
        @Nullable
        public static OpCode fromCode(int code) {
            // The stored byte is widened to int for the comparison, so a uint8 input matches
            // exactly for these small positive codes; any other input falls through to null.
            for (OpCode val : VALUES) {
                if (val.code == code)
                    return val;
            }
            return null;
        }
    }

    @NonNull
    private final static Logger L = new Logger("BNotifPacket");

    protected BNotifPacket(@NonNull Packet.Type type) {
        super(type);
    }

    /**
     * Consumes the opcode byte, then passes the decoder, now at the body, to the response decoder.
     * Responses come only as NOTIFEVENT; every other opcode is logged and gives null.
     */
    @Nullable
    public static BNotifPacket create(@NonNull Decoder d) {
        // Must come first: it moves the decoder past the opcode so that the body decoder starts at
        // the body.
        int opCodeInt = d.uint8();

        OpCode opCode = OpCode.fromCode(opCodeInt);
        if (opCode == null) {
            L.e("Unrecognized opcode", opCodeInt);
            return null;
        }

        switch (opCode) {
            case NOTIFEVENT:
                return BNotifEventCodec.decodeRsp(d);
            case NOTIFEVENTLAST:
            case CONNECT_ANCS:
                L.e("create unexpected opcode received", opCode);
                return null;
            // UNKNOWN_OP_CODE is a defined code, so it is reported apart from a byte that has no
            // constant at all.
            case UNKNOWN_OP_CODE:
                L.e("create UNKNOWN_OP_CODE received");
                return null;
            default:
                // Reached only if a constant is added to OpCode without a matching case here.
                throw new AssertionError(opCode.name());
        }
    }
}
