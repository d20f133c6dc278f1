/*
 * Turns the first byte of an inbound workout payload into an opcode and hands the rest of the
 * decoder to the matching codec or packet class, which reads the remaining fields. OpCode builds a
 * code-to-constant table once, at class load, and rejects duplicate codes there, so fromCode is a
 * single table lookup. create returns null when the byte has no opcode, when the opcode is one
 * this side does not accept inbound, or when the chosen decoder itself returns null.
 */
package com.ralrevio.connector.packets.bolt.workout;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.BPacket;

/**
 * Bolt Workout Packet base class.
 */
public abstract class BWorkoutPacket extends BPacket {

    private static final Logger L = new Logger("BWorkoutPacket");

    public enum OpCode {
        GET_WORKOUT_STATUS(0x0),
        SET_WORKOUT_STATUS(0x0F),
        WORKOUT_EVENT(0x10),


        WORKOUT_SUMMARY_DATA(0x2),
        START_TRANSFER(0x3),
        STOP_TRANSFER(0x4),
        SAMPLE_PART(0x5),
        SAMPLE_LAST_PART(0x6),

        UNKNOWN_OP_CODE(0x8),

        SEND_DELETIONS(0x9),
        SEND_DELETIONS_LAST(0xA),
        SEND_DELETIONS_RSP(0xB),

        SET_DISPLAY_VALUES(0xC),
        SET_DISPLAY_VALUES_LAST(0xD),
        SET_DISPLAY_VALUES_RSP(0xE);

        /**
         * Cached copy of values(), so callers that loop over the opcodes do not allocate a new
         * array each time.
         */
        @NonNull public static final OpCode[] VALUES = OpCode.values();

        private final int code;

        OpCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        //
        // Lookup
        //

        @NonNull
        private static SparseArray<OpCode> CODE_LOOKUP = new SparseArray<>();

        static {
            // Runs once, when OpCode is first used. A repeated code fails class initialisation
            // instead of letting a later constant quietly overwrite an earlier one in the table.
            for (OpCode op : OpCode.values()) {
                if (CODE_LOOKUP.indexOfKey(op.code) >= 0)
                    throw new AssertionError("Non unique code"); // guard against adding non unique codes

                CODE_LOOKUP.put(op.code, op);
            }
        }

        @Nullable
        public static OpCode fromCode(int intValue) {
            // Returns null for any code that has no constant, such as 0x1 or 0x7 here.
            return CODE_LOOKUP.get(intValue);
        }
    }

    public BWorkoutPacket(@NonNull Packet.Type type) {
        super(type);
    }

    @Nullable
    public static BWorkoutPacket create(@NonNull Decoder decoder) {
        // Consumes the opcode byte, so each decoder below starts at the first field after it.
        int codeInt = decoder.uint8();

        OpCode opCode = OpCode.fromCode(codeInt);

        if (opCode == null) {
            L.e("create unrecognized opcode", codeInt);
            return null;
        }

        switch (opCode) {
            case GET_WORKOUT_STATUS:
                return BWorkoutStatusCodec.decodeGetRsp(decoder);
            case SET_WORKOUT_STATUS:
                return BWorkoutStatusCodec.decodeSetRsp(decoder);
            case WORKOUT_EVENT:
                return BWorkoutEventPacket.decodeEvent(decoder);
            case WORKOUT_SUMMARY_DATA:
                return BWorkoutDataPacket.decodeRsp(decoder);
            case START_TRANSFER:
                return BWorkoutStartTransferPacket.decodeRsp(decoder);
            case STOP_TRANSFER:
                return BWorkoutStopTransferPacket.decodeRsp(decoder);

            case SAMPLE_PART:
                // The boolean tells the sample decoder whether this is the final piece of a split
                // blob. SAMPLE_PART and SAMPLE_LAST_PART differ only in this flag.
                return BWorkoutSampleCodec.decodeWorkoutSamplePacket(decoder, false);
            case SAMPLE_LAST_PART:
                return BWorkoutSampleCodec.decodeWorkoutSamplePacket(decoder, true);

            case SEND_DELETIONS:
                return BWorkoutDeletionsCodec.decodeReqPart(decoder, false);
            case SEND_DELETIONS_LAST:
                return BWorkoutDeletionsCodec.decodeReqPart(decoder, true);
            case SEND_DELETIONS_RSP:
                return BWorkoutDeletionsCodec.decodeRsp(decoder);

            case SET_DISPLAY_VALUES_RSP:
                return BWorkoutDisplayValuesCodec.decodeRsp(decoder);

            // These codes are known but are not accepted as inbound packets here, so they are
            // logged and dropped like unmapped ones.
            case SET_DISPLAY_VALUES:
            case SET_DISPLAY_VALUES_LAST:
            case UNKNOWN_OP_CODE:
                L.e("create unexpected opcode", opCode);
                return null;

            default:
                Logger.assert_(opCode);
                return null;
        }
    }
}
