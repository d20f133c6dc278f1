/*
 * Decodes response packets. create reads an op code byte and a response code byte, then builds the
 * subclass for that op code, passing it the response code and the decoder so it can read its own
 * body. The response code is stored here. success() tells whether it equals SUCCESS, and the
 * subclasses that read a body check it before each read.
 */
package com.ralrevio.connector.packets.hcp;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public abstract class HCPR_Packet extends HCP_Packet {
    private static final @NonNull String TAG = "HCPR_Packet";

    public static class HCPR_RspCode {
        public static final int SUCCESS = 0x0001;

        // The specified op code is not supported.
        public static final int OP_CODE_NOT_SUPPORTED = 0x0002;

        // A request parameter is invalid.
        public static final int INVALID_PARAMETER = 0x0003;

        // The requested operation failed.
        public static final int OPERATION_FAILED = 0x0004;

        // The requested operation cannot be performed in the current state.
        public static final int INVALID_STATE = 0x0005;

        @Retention(RetentionPolicy.SOURCE)
        @IntDef({
                SUCCESS,
                OP_CODE_NOT_SUPPORTED,
                INVALID_PARAMETER,
                OPERATION_FAILED,
                INVALID_STATE
        })
        public @interface HCPR_RspCodeEnum {
        }
    }

    private final int mResponseCode;

    /**
     * The response code is kept as given. A code outside the listed constants is stored too and
     * simply makes success() false.
     */
    protected HCPR_Packet(@NonNull Type type, int rspCode) {
        super(type);
        mResponseCode = rspCode;
    }

    public int getRspCode() {
        return mResponseCode;
    }

    /**
     * Only 0x0001 counts as success. For example, a code of 4 (OPERATION_FAILED) returns false,
     * and the subclasses then set their fields to 0.
     */
    public boolean success() {
        return mResponseCode == HCPR_RspCode.SUCCESS;
    }

    @Nullable
    public static HCPR_Packet create(@NonNull Decoder decoder) {
        int opCode = decoder.uint8();
        // The response code is read before the op code is checked, so both bytes are consumed even
        // when the op code turns out to be unknown.
        int rspCode = decoder.uint8();

        switch (opCode) {
            case HCP_OpCode.GET_FAN_SPEED:
                // Each subclass decodes its body only when rspCode is SUCCESS.
                return new HCPR_GetFanSpeedPacket(rspCode, decoder);

            case HCP_OpCode.SET_FAN_SPEED:
                return new HCPR_SetFanSpeedPacket(rspCode, decoder);

            case HCP_OpCode.GET_MODE:
                return new HCPR_GetModePacket(rspCode, decoder);

            case HCP_OpCode.SET_MODE:
                return new HCPR_SetModePacket(rspCode, decoder);

            case HCP_OpCode.GET_CONFIG:
                return new HCPR_GetConfigPacket(rspCode, decoder);

            case HCP_OpCode.SET_CONFIG:
                return new HCPR_SetConfigPacket(rspCode, decoder);

            case HCP_OpCode.RESET_CONFIG:
                return new HCPR_ResetConfigPacket(rspCode, decoder);

            // An unknown op code is passed to Logger.assert_ with the code appended. If that
            // returns, create gives null, so callers must handle a null result.
            default:
                Logger.assert_("create invalid op code" + opCode);
                return null;
        }
    }
}
