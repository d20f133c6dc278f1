/*
 * Base type for bolt file-channel packets, and the entry point that turns a received packet into
 * one. create reads the leading op code byte and hands the rest of the decoder to the codec for
 * that operation, passing a last-part flag for the split FILE_INFOS and FILE_DATA streams. Request
 * op codes, which are only sent, are rejected and give null.
 */
package com.ralrevio.connector.packets.bolt.file;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.BPacket;

public class BFilePacket extends BPacket {

    @NonNull
    private static final Logger L = new Logger("BFilePacket");

    /**
     * Op code values carried in the first byte of every file packet. Paired codes such as
     * FILE_INFOS and FILE_INFOS_LAST separate middle slices from the closing slice.
     */
    public enum OpCode { // b1 of packet

        UNKNOWN_OP_CODE(0x00),
        GET_FILE_INFOS_REQ(0x01),
        GET_FILE_INFOS_REQ_LAST(0x02),
        GET_FILE_INFOS_RSP(0x03),
        FILE_INFOS(0x04),
        FILE_INFOS_LAST(0x05),
        START_FILE_TRANSFER_REQ(0x06),
        START_FILE_TRANSFER_REQ_LAST(0x07),
        START_FILE_TRANSFER_RSP(0x08),
        STOP_FILE_TRANSFER(0x09),
        FILE_DATA(0x0a),
        FILE_DATA_LAST(0x0b),
        ;

        @NonNull
        private static SparseArray<BFilePacket.OpCode> CODE_LOOKUP = new SparseArray<>();

        @NonNull
        public static final BFilePacket.OpCode[] VALUES = BFilePacket.OpCode.values();

        private final int code;

        OpCode(int code) {
            this.code = code;
        }

        static {
            // This block runs after both CODE_LOOKUP and VALUES are initialised, because static
            // initialisers run in textual order. Two constants that share a code make class
            // initialisation fail with an AssertionError.
            for (BFilePacket.OpCode b : VALUES) {
                if (CODE_LOOKUP.indexOfKey(b.code) >= 0) {
                    throw new AssertionError("Non unique code");
                }

                CODE_LOOKUP.put(b.code, b);
            }
        }

        public int getCode() {
            return code;
        }

        /**
         * Returns null for any byte that matches no constant, for example 0x0c.
         */
        @Nullable
        public static BFilePacket.OpCode fromCode(int code) {
            return CODE_LOOKUP.get(code);
        }
    }

    protected BFilePacket(@NonNull Packet.Type type) {
        super(type);
    }

    @Nullable
    public static BFilePacket create(@NonNull Decoder d) {
        int opCodeInt = d.uint8();
        OpCode opCode = OpCode.fromCode(opCodeInt);

        if (opCode == null) {
            L.e("Unrecognized opcode", opCodeInt);
            return null;
        }

        // Each case returns, so execution continues past the switch only for a constant that has
        // no case here.
        switch (opCode) {
            case GET_FILE_INFOS_RSP:
                return BFileGetInfosCodec.decodeGetFileInfosRsp(d);
            case FILE_INFOS:
                return BFileInfosCodec.decodeFileInfosPart(d, false);
            case FILE_INFOS_LAST:
                return BFileInfosCodec.decodeFileInfosPart(d, true);
            case START_FILE_TRANSFER_RSP:
                return BFileStartTransferCodec.decodeRsp(d);
            case STOP_FILE_TRANSFER:
                return BFileStopTransferPacket.decodeRsp(d);
            case FILE_DATA:
                return BFileDataCodec.decodeFileDataPacket(d, false);   // isLast=false
            case FILE_DATA_LAST:
                return BFileDataCodec.decodeFileDataPacket(d, true);    // isLast=true

            // Request op codes are not expected to be received here
            case GET_FILE_INFOS_REQ:
            case GET_FILE_INFOS_REQ_LAST:
            case START_FILE_TRANSFER_REQ:
            case START_FILE_TRANSFER_REQ_LAST:
            case UNKNOWN_OP_CODE:
                L.e("create unexpected op code", opCode);
                return null;
        }

        // Reached only if an op code is added to the enum without a matching case above. It
        // reports the constant's name and the method returns null.
        Logger.assert_(opCode.name());
        return null;
    }
}
