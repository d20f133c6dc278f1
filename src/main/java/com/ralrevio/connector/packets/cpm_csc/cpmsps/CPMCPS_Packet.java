/*
 * Defines the crank-power control-point opcodes and the entry point that turns a raw control-point
 * indication into a packet. create reads the first byte, accepts only the RESPONSE opcode, and
 * passes the rest of the decoder to CPMCPSR_Packet.create. That method reads the answered opcode
 * and the result code before a subclass reads the parameters. The same enum supplies the first
 * byte of every encoded request.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmsps;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

/**
 * Base class for CPM CPS packets.
 */
public abstract class CPMCPS_Packet extends Packet {

    private final static Logger L = new Logger("CPMCPS_Packet");

    public enum CPMCPS_OpCode {

        NULL(0x00),

        SET_CUMMULATIVE_VALUE(0x01),
        UPDATE_SENSOR_LOCATION(0x02),
        REQUEST_SUPPORTED_SENSOR_LOCATIONS(0x03),
        SET_CRANK_LENGTH(0x04),
        REQUEST_CRANK_LENGTH(0x05),
        SET_CHAIN_LENGTH(0x06),
        REQUEST_CHAIN_LENGTH(0x07),
        SET_CHAIN_WEIGHT(0x08),
        REQUEST_CHAIN_WEIGHT(0x09),
        SET_SPAN_LENGTH(0x0A),
        REQUEST_SPAN_LENGTH(0x0B),
        START_SENSOR_OFFSET_COMPENSATION(0x0C),
        MASK_CPM_PM_CHARACTERISTIC_CONTENT(0x0D),
        REQUEST_SENSOR_SAMPLING_RATE(0x0E),
        REQUEST_FACTORY_CALIBRATION_DATE(0x0F),

        RESPONSE(0x20),
        ;

        private static final CPMCPS_OpCode[] values = CPMCPS_OpCode.values();
        /**
         * Maps wire codes to constants so fromCode avoids a linear scan; it is filled once by the
         * static block below.
         */
        private static final SparseArray<CPMCPS_OpCode> CODE_LOOKUP = new SparseArray<>();

        static {
            for (CPMCPS_OpCode type : values) {
                CODE_LOOKUP.put(type.getCode(), type);
            }
        }

        private final byte code;

        CPMCPS_OpCode(int code) {
            // Every code is below 0x80, so the byte cast keeps it positive and the keys built from
            // getCode equal the int values passed to fromCode.
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        @NonNull
        public static CPMCPS_OpCode fromCode(int code) {
            // Unknown codes such as 0x1F fall back to NULL, so callers can switch on the result
            // without a null check.
            CPMCPS_OpCode type = CODE_LOOKUP.get(code);
            if (type != null) return type;
            return NULL;
        }
    }

    protected final static byte CPMCP_RESPONSE_TO_OPCODE_OFFSET = 0;
    protected final static byte CPMCP_RESPONSE_CODE_OFFSET      = 1;

    protected final static byte CPMCP_RESPONSE_WF_ERROR_OFFSET      = 2;
    protected final static byte CPMCP_RESPONSE_WF_PARAMS_OFFSET     = 3;

    /**
     * Parameters start right after the response code: 1 + 1 = 2.
     */
    protected final static byte CPMCP_RESPONSE_PARAMETER_OFFSET = CPMCP_RESPONSE_CODE_OFFSET + 1;

    public CPMCPS_Packet(@NonNull Packet.Type type) {
        super(type);
    }

    @Nullable
    public static CPMCPS_Packet create(@NonNull Decoder d) {
        int opCodeByte = d.uint8();
        CPMCPS_OpCode opCode = CPMCPS_OpCode.fromCode(opCodeByte);
        switch (opCode) {
            case RESPONSE:
                return CPMCPSR_Packet.create(d);
        }
        // Any other opcode, including unknown bytes mapped to NULL, is logged and yields null.
        L.e("create unrecognized op code", opCode, opCodeByte);
        return null;
    }

}
