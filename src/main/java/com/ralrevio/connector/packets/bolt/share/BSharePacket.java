/*
 * Reads the first byte of a share message as an opcode and hands the decoder, now at the body, to
 * the matching op's decoder. Opcodes are found through a SparseArray keyed by code, which is
 * filled once when the enum loads and fails loudly on duplicate codes. Each call gives the op's
 * packet or null, and it logs an unrecognised byte or UNKNOWN_OP_CODE.
 */
package com.ralrevio.connector.packets.bolt.share;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.BPacket;

/**
 * Base for share packets (live-track sites, rider name and location). create reads the first byte
 * as an OpCode and hands the rest of the decoder to that op's decoder.
 */
public abstract class BSharePacket extends BPacket {

    public enum OpCode {
        AUTH_DATA(0x00),
        DELETE_SHARE_SITE(0x01),
        GET_AUTH_STATUS(0x02),
        RIDER_LOC(0x03),
        RIDER_NAME(0x04),
        UNKNOWN_OP_CODE(0x05),
        ;

        private final int code;

        @NonNull
        private static SparseArray<OpCode> CODE_LOOKUP = new SparseArray<OpCode>();

        static {
            // Class initialisation fails if two constants share a code.
            for (OpCode b : OpCode.values()) {
                // indexOfKey returns a non-negative index when the code is already present.
                if (CODE_LOOKUP.indexOfKey(b.code) >= 0)
                    throw new AssertionError("Non unique code");
                CODE_LOOKUP.put(b.code, b);
            }
        }

        OpCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * @return the OpCode for the specified code or null
         */
        @Nullable
        public static OpCode fromCode(int code) {
            // SparseArray.get returns null for a missing key such as 0x06, so callers must check
            // the result.
            return CODE_LOOKUP.get(code);
        }
    }

    @NonNull
    private static final Logger L = new Logger("BSharePacket");

    public BSharePacket(@NonNull Packet.Type type) {
        super(type);
    }

    /**
     * Returns null for an unknown opcode, for UNKNOWN_OP_CODE, or when the op's decoder fails.
     */
    @Nullable
    public static BSharePacket create(@NonNull Decoder d) {
        // uint8 gives 0..255 and moves past the opcode, leaving the decoder at the op's body.
        int opCodeInt = d.uint8();

        OpCode opCode = OpCode.fromCode(opCodeInt);
        if (opCode == null) {
            L.e("Unrecognized opcode", opCodeInt);
            return null;
        }

        switch (opCode) {
            case AUTH_DATA:
                // AUTH_DATA and GET_AUTH_STATUS go to decodeRsp methods, and the other ops to
                // decodeReqRsp; a null from any of them is passed on as is.
                return BShareAuthDataCodec.decodeRsp(d);
            case DELETE_SHARE_SITE:
                return BDeleteShareSitePacket.decodeReqRsp(d);
            case GET_AUTH_STATUS:
                return BGetShareSiteAuthStatusPacket.decodeRsp(d);
            case RIDER_LOC:
                return BSetRiderLocationPacket.decodeReqRsp(d);
            case RIDER_NAME:
                return BSetRiderNamePacket.decodeReqRsp(d);
            case UNKNOWN_OP_CODE:
                L.e("create UNKNOWN_OP_CODE received");
                return null;
            default:
                // Reached only if a constant is added without a case here.
                throw new AssertionError(opCode.name());
        }
    }

}
