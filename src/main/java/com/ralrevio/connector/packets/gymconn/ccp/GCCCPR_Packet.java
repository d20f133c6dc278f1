/*
 * Parses control point response packets and holds the response code shared by the response
 * subclasses. create reads an op code byte and a response code byte, then picks a subclass by op
 * code. Subclasses that carry data receive the same decoder and read their payload from where
 * create stopped. The stored code, through success, decides whether they read a payload at all.
 * For op codes with no matching class, create returns null.
 */
package com.ralrevio.connector.packets.gymconn.ccp;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.fitequip.FEControl;
import com.ralrevio.connector.packets.Packet;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class GCCCPR_Packet extends GCCCP_Packet {

    public static class GCCCP_RspCode {

        public static final int NONE = 0;
        public static final int SUCCESS = 1;
        public static final int OP_CODE_NOT_SUPPORTED = 2;
        public static final int INVALID_PARAMETER = 3;
        public static final int OPERATION_FAILED = 4;
        public static final int INVALID_STATE = 5;

        /**
         * Maps a response code to the error reported through FEControl: null for success, two
         * direct matches, and OTHER for every remaining value, including NONE,
         * OP_CODE_NOT_SUPPORTED, OPERATION_FAILED and unknown bytes.
         */
        @Nullable
        public static FEControl.FEControlError getFEControlError(@GCCCP_RspCodeEnum int code) {
            switch (code) {
                case SUCCESS:
                    return null;
                case INVALID_PARAMETER:
                    return FEControl.FEControlError.INVALID_PARAMETER;
                case INVALID_STATE:
                    return FEControl.FEControlError.INVALID_STATE;
                default:
                    return FEControl.FEControlError.OTHER;
            }
        }

        /**
         * Only the value 1 counts as success; NONE (0) does not.
         */
        public static boolean success(@GCCCP_RspCodeEnum int code) {
            return code == SUCCESS;
        }

        @Retention(RetentionPolicy.SOURCE)
        public @interface GCCCP_RspCodeEnum {
        }
    }

    @NonNull
    private static final Logger L = new Logger("GCCCPR_Packet");

    private final int rspCode;

    protected GCCCPR_Packet(@NonNull Packet.Type type, @GCCCP_RspCode.GCCCP_RspCodeEnum int rspCode) {
        super(type);
        this.rspCode = rspCode;
    }

    /**
     * Boxes the stored int, so the result is never null.
     */
    public Integer getRspCode() {
        return rspCode;
    }

    public boolean success() {
        return GCCCP_RspCode.success(rspCode);
    }

    @Nullable
    public static GCCCPR_Packet create(@NonNull Decoder decoder) throws Packet.PacketDecodingError {
        // The byte cast turns raw values 128 to 255 into negative numbers; for example, 0x80
        // becomes -128, so such op codes reach the default branch.
        byte opCodeCode = (byte) decoder.uint8();
        int opCode = opCodeCode;
        // Must be read after the op code byte and before any payload that the subclass
        // constructors read.
        int rspCode = decoder.uint8();

        switch (opCode) {
            case 1:
                return new GCCCPR_GetControlFeaturesPacket(rspCode, decoder);

            case 10:
                return new GCCCPR_ResetPacket(rspCode);

            // The four workout op codes share one class, and the op code is passed to fromOpCode
            // to choose the workout control type.
            case 11:
            case 12:
            case 13:
            case 14:
                return new GCCCPR_WorkoutControlPacket(rspCode, GCControl.GCWorkoutControlType.fromOpCode(opCode));

            case 21:
            case 23:
            case 25:
            case 27:
            case 29:
            case 71:
            case 73:
                return new GCCCPR_SetValuePacket(rspCode, GCControl.GCSettingControlType.fromOpCode(opCode));

            // These codes are only logged; like the default branch, they then fall through to the
            // assert and return null.
            case 22:
            case 24:
            case 26:
            case 28:
            case 30:
            case 72:
            case 74:
                L.i("create opCode", opCode, "not yet supported");
                break;

            case 101:
                return new GCCCPR_GetSpeedSettingsPacket(rspCode, decoder);
            case 102:
                return new GCCCPR_GetInclineSettingsPacket(rspCode, decoder);
            case 103:
                return new GCCCPR_GetResistanceSettingsPacket(rspCode, decoder);
            case 104:
                return new GCCCPR_GetTargetPowerSettingsPacket(rspCode, decoder);
            case 105:
                return new GCCCPR_GetTargetHeartRateSettingsPacket(rspCode, decoder);
            case 125:
                return new GCCCPR_GetIndoorBikeValueSettingsPacket(rspCode, decoder);

            default:
                break;
        }

        // Reached for every op code that produced no packet
        Logger.assert_(GCCCP_OpCode.toString(opCode));
        return null;
    }
}
