/*
 * Holds the response code shared by the crank-power control-point responses and picks the concrete
 * response class. The first byte read names the request being answered and the second is the
 * result code. Only the three handled requests yield a packet, and that subclass's constructor
 * then reads any parameters from the same decoder.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmsps;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Base class for CPM CPS Response Packets.
 */
public class CPMCPSR_Packet extends CPMCPS_Packet {

    @SuppressWarnings({"NullableProblems", "unused"})
    public static class CPMCPSR_RspCode {

        /**
         * NULL
         */
        public static final int NULL = 0x00;

        /**
         * Success
         */
        public static final int SUCCESS = 0x01;

        /**
         * Operation Code is not supported
         */
        public static final int OPCODE_NOT_SUPPORTED = 0x02;

        /**
         * Invalid Parameter
         */
        public static final int INVALID_PARAMETER = 0x03;

        /**
         * Operation Failed
         */
        public static final int OPERATION_FAILED = 0x04;

        /**
         * WF custom error code
         */
        public static final int WF_CALIBRATION_ERROR = 0x05;

        // Lets lint restrict annotated ints to the codes above; with SOURCE retention it leaves no
        // trace at runtime.
        @IntDef({NULL, SUCCESS, OPCODE_NOT_SUPPORTED, INVALID_PARAMETER, OPERATION_FAILED, WF_CALIBRATION_ERROR})
        @Retention(RetentionPolicy.SOURCE)
        public @interface CPMCPSR_RspCodeEnum {
        }

    }

    private final int rspCode;

    public CPMCPSR_Packet(@NonNull Packet.Type type, int rspCode) {
        super(type);
        this.rspCode = rspCode;
    }

    public int getRspCode() {
        return rspCode;
    }

    @Nullable
    public static CPMCPSR_Packet create(@NonNull Decoder d) {
        // CPMCPS_Packet.create has already consumed the RESPONSE opcode, so this byte is the
        // opcode of the request being answered. Unknown values map to NULL rather than null, so
        // the switch never meets a null.
        int opCodeByte = d.uint8();
        CPMCPS_OpCode innerOpCode = CPMCPS_OpCode.fromCode(opCodeByte);
        int rspCode = d.uint8();

        switch (innerOpCode) {
            case START_SENSOR_OFFSET_COMPENSATION:
                return new CPMCPSR_StartSensorOffsetPacket(rspCode, d);
            case SET_CRANK_LENGTH:
                return new CPMCPSR_SetCrankLengthPacket(rspCode);
            case REQUEST_CRANK_LENGTH:
                return new CPMCPSR_GetCrankLengthPacket(rspCode, d);
        }

        // Reached for NULL and for every opcode without a response class here, e.g.
        // REQUEST_CHAIN_LENGTH.
        return null;
    }

    /**
     * Only SUCCESS (0x01) counts; subclasses test this before reading any parameters and fill
     * their fields with -1 otherwise.
     */
    public boolean success() {
        return rspCode == CPMCPSR_RspCode.SUCCESS;
    }

}
