/*
 * Reads the leading opcode byte of a FIT transfer packet and hands the rest of the decoder to the
 * matching start, stop or data decoder. OpCode maps wire codes to constants through a lookup table
 * that is built once, when the enum loads.
 */
package com.ralrevio.connector.packets.bolt.fit;

import android.util.SparseArray;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.BPacket;

public abstract class BFitPacket extends BPacket {

    public enum OpCode {
        START_TRANSFER(0), STOP_TRANSFER(1), SAMPLE_PART(2), SAMPLE_LAST_PART(3), UNKNOWN_OP_CODE(255);

        private static @NonNull SparseArray<OpCode> CODE_LOOKUP = new SparseArray<OpCode>();

        @NonNull
        public static final OpCode[] VALUES = values();

        private final int code;

        private OpCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Returns null for any code that no constant declares, for example 4; code 255 maps to
         * UNKNOWN_OP_CODE.
         */
        public static OpCode fromCode(int code) {
            return CODE_LOOKUP.get(code);
        }

        static {
            for (OpCode b : VALUES) {
                if (CODE_LOOKUP.indexOfKey(b.code) >= 0)
                    throw new AssertionError("Non unique code");
                CODE_LOOKUP.put(b.code, b);
            }
        }
    }

    private static final Logger L = new Logger("BFitPacket");

    public BFitPacket(@NonNull Packet.Type type) {
        super(type);
    }

    public static BFitPacket create(Decoder d) {

        int opCodeInt = d.uint8();
        OpCode opCode = OpCode.fromCode(opCodeInt);
        if (opCode == null) {
            L.e("Unrecognized opcode", opCodeInt);
            return null;
        }

        switch (opCode) {
        case START_TRANSFER:
            // Start and stop opcodes are decoded only in their response form here. The opcode byte
            // is already consumed, which matches decodeRsp, since it begins at its first field.
            return BFitStartTransferPacket.decodeRsp(d);
        case STOP_TRANSFER:
            return BFitStopTransferPacket.decodeRsp(d);
        case SAMPLE_PART:
            return BFitDataCodec.decodeFitDataPacket(d, false);
        case SAMPLE_LAST_PART:
            return BFitDataCodec.decodeFitDataPacket(d, true);
        case UNKNOWN_OP_CODE:
            L.e("create UNKNOWN_OP_CODE received");
            return null;
        default:
            throw new AssertionError(opCode.name());
        }
    }

}
