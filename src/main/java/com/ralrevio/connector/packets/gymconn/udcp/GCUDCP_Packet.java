/*
 * Builds UDCP packets from a decoder by reading one type byte and handing the same decoder to the
 * response or event factory. The type code decides which branch runs: 0xfe goes to
 * GCUDCPR_Packet.create and 0xfd goes to GCUDCPE_Packet.create. Any other type byte raises
 * PacketDecodingError. The op code enum maps raw operation bytes to names in both directions, and
 * subclasses use it when they encode requests.
 */
package com.ralrevio.connector.packets.gymconn.udcp;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * GCUDCP_Packet base packet class.
 */
public abstract class GCUDCP_Packet extends Packet {

    /**
     * Code of the first byte of every UDCP packet; codeMap has an entry only for these two values.
     */
    public enum UDCP_TypeCode {
        EVENT_PACKET(0xfd),
        RESPONSE_PACKET(0xfe);

        private final int code;
        @NonNull
        private static final SparseArray<UDCP_TypeCode> codeMap = new SparseArray<>();

        static {
            for (final UDCP_TypeCode code : values()) {
                codeMap.put(code.getCode(), code);
            }
        }

        UDCP_TypeCode(int nCode) {
            code = nCode;
        }

        public int getCode() {
            return code;
        }

        @Nullable
        public static UDCP_TypeCode fromCode(int nCode) {
            return codeMap.get(nCode);
        }

    }

    /**
     * Operations grouped by purpose; each code must be unique, since a later duplicate would
     * replace the earlier one in codeMap.
     */
    public enum GCUDCP_OpCode {

        NONE(0x00),
        UPDATE_USER_INFO(0x01),

        // Workout Data Upload
        REQUEST_SUPPORTED_WORKOUT_PROGRAM_FORMATS(0x0B),
        BEGIN_UPLOAD(0x1F),
        SEND_UPLOAD_CHUNK(0x20),
        FINISH_UPLOAD(0x21),
        CANCEL_UPLOAD(0x23),
        REQUEST_UPLOAD_PROCESSING_STATUS(0x24),

        // Upload Issue Log Retrieval
        BEGIN_UPLOAD_ISSUES_FETCH(0x33),
        CANCEL_UPLOAD_ISSUES_FETCH(0x34);

        private final int code;
        @NonNull
        private static final SparseArray<GCUDCP_OpCode> codeMap = new SparseArray<>();

        static {
            for (final GCUDCP_OpCode code : values()) {
                codeMap.put(code.getCode(), code);
            }
        }

        GCUDCP_OpCode(int nCode) {
            code = nCode;
        }

        public int getCode() {
            return code;
        }

        /**
         * Returns null for any byte not listed, for example 0x02, so callers must check before
         * use.
         */
        @Nullable
        public static GCUDCP_OpCode fromCode(int nCode) {
            return codeMap.get(nCode);
        }

    }


    protected GCUDCP_Packet(@NonNull Type type) {
        super(type);
    }


    @NonNull
    public static GCUDCP_Packet create(@NonNull final Decoder dataDecoder) throws PacketDecodingError {

        // Reading the type byte advances the decoder, so the subclass factories begin at the byte
        // after it.
        int typeCodeInt = dataDecoder.uint8();
        UDCP_TypeCode qType = UDCP_TypeCode.fromCode(typeCodeInt);

        // An unknown type stops decoding here instead of guessing a layout for the rest of the
        // bytes.
        if (qType == null) {
            throw new PacketDecodingError("GCUDCP_Packet invalid UDCP_TypeCode " + typeCodeInt);
        }

        switch (qType) {
        case RESPONSE_PACKET:
            return GCUDCPR_Packet.create(dataDecoder);

        case EVENT_PACKET:
            return GCUDCPE_Packet.create(dataDecoder);

        }

        return null;
    }

}
