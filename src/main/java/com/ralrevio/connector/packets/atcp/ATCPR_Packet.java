/*
 * Base class for response packets, plus the factory that decodes them. create reads the op code
 * byte and maps it through ATCP_OpCode. It then reads the response code byte and passes both that
 * code and the same decoder to the subclass, which reads its own payload fields next. An op code
 * with no match is logged and gives null; a matched code with no case below is asserted and also
 * gives null. success() is true only for response code 0x01.
 */
package com.ralrevio.connector.packets.atcp;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public abstract class ATCPR_Packet extends ATCP_Packet {

    /**
     * Plain int constants, so any response byte, listed or not, can be stored in mResponseCode;
     * the IntDef only adds source-level checks.
     */
    public static class ATCP_RspCode {
        public static final int SUCCESS = 0x01;
        public static final int OP_CODE_NOT_SUPPORTED = 0x02;
        public static final int INVALID_PARAMETER = 0x03;
        public static final int OPERATION_FAILED = 0x04;
        public static final int DEVICE_NOT_AVAILABLE = 0x05;

        @Retention(RetentionPolicy.SOURCE) // This tells Java that the annotation is only needed during compilation
        @IntDef(value = {SUCCESS, OP_CODE_NOT_SUPPORTED, INVALID_PARAMETER, OPERATION_FAILED, DEVICE_NOT_AVAILABLE})
        public @interface ATCP_RspCodeEnum {
        }

        public static boolean success(int code) {
            return code == SUCCESS;
        }
    }

    @NonNull
    private static final Logger L = new Logger("ATCPR_Packet");

    /**
     * Raw response byte from 0 to 255, kept even when it matches none of the ATCP_RspCode
     * constants.
     */
    private final int mResponseCode;

    protected ATCPR_Packet(@NonNull Packet.Type type,
                           int rspCode) {
        super(type);
        mResponseCode = rspCode;
    }

    public int getRspCode() {
        return mResponseCode;
    }

    public boolean success() {
        return ATCP_RspCode.success(mResponseCode);
    }

    @Nullable
    public static ATCPR_Packet create(@NonNull Decoder decoder) throws Packet.PacketDecodingError {
        int opCodeByte = decoder.uint8();

        ATCP_OpCode opCode = ATCP_OpCode.fromCode(opCodeByte);

        if (opCode == null) {
            L.e("create invalid op code", opCodeByte);
            return null;
        }

        // Read before the switch, so every subclass receives the response code and starts decoding
        // at its own payload.
        int rspCode = decoder.uint8();

        switch (opCode) {
            case GET_HUB_HEIGHT:
                return new ATCPR_GetHubHeightPacket(rspCode, decoder);
            case SET_HUB_HEIGHT:
                return new ATCPR_SetHubHeightPacket(rspCode, decoder);
            case GET_WHEEL_BASE:
                return new ATCPR_GetWheelBasePacket(rspCode, decoder);
            case SET_WHEEL_BASE:
                return new ATCPR_SetWheelBasePacket(rspCode, decoder);
            case GET_TARGET_TILT:
                return new ATCPR_GetTargetTiltPacket(rspCode, decoder);
            case SET_TARGET_TILT:
                return new ATCPR_SetTargetTiltPacket(rspCode, decoder);
            case GET_TILT_MODE:
                return new ATCPR_GetTiltModePacket(rspCode, decoder);
            case GET_TILT:
                return new ATCPR_GetTiltPacket(rspCode, decoder);
            case GET_TILT_LIMITS:
                return new ATCPR_GetTiltLimitsPacket(rspCode, decoder);
            // Reached for any ATCP_OpCode constant that has no case above.
            default:
                Logger.assert_("Unexpected op code " + opCode);
                return null;
        }
    }

}
