/*
 * Decodes control point responses. Each response starts with the op code it answers and a response
 * code, and decode uses that op code to pick a subclass that reads any remaining payload from the
 * same decoder. The base class stores the decoded response code, which subclasses check through
 * success() to decide whether a payload follows. CPMCPWR_RspCode maps raw response bytes to named
 * results and never yields null. A null from decode means an unsupported-op-code reply or an op
 * code with no response type.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

public abstract class CPMCPWR_Packet extends CPMCPW_Packet {

    @NonNull
    private static final Logger L = new Logger("CPMCPWR_Packet");


    //
    // Static
    //

    protected static final byte WCPMCP_RESPONSE_TO_OPCODE_OFFSET = (byte)0;
    protected static final byte WCPMCP_RESPONSE_CODE_OFFSET = (byte)1;
    protected static final byte WCPMCP_RESPONSE_ERROR_OFFSET = (byte)2;
    protected static final byte WCPMCP_RESPONSE_PARAMS_OFFSET = (byte)3;

    protected enum CPMCPWR_RspCode {
        RESERVED((byte)0),
        SUCCESS((byte)1),
        OPCODE_NOT_SUPPORTED((byte)2),
        UNSPECIFIED_ERROR((byte)3),
        AUTHENTICATE_FAILED((byte)4),
        CALIBRATION_ERROR((byte)5),
        TRAINER_ERROR((byte)64);

        /**
         * Cached because values() returns a fresh array on every call, and fromCode scans the
         * array on each lookup.
         */
        @NonNull
        private final static CPMCPWR_RspCode[] VALUES = values();

        private final byte mCode;

        private CPMCPWR_RspCode(int code) {
            mCode = (byte) code;
        }

        public byte getCode() {
            return mCode;
        }

        public boolean success() {
            return this == SUCCESS;
        }

        /**
         * Linear search over the cached values; an unknown code is logged and mapped to
         * UNSPECIFIED_ERROR, so callers always get a usable value. For example, 64 gives
         * TRAINER_ERROR and 7 gives UNSPECIFIED_ERROR.
         */
        @NonNull
        public static CPMCPWR_RspCode fromCode(int code) {
            for (CPMCPWR_RspCode type : VALUES) {
                if (type.getCode() == code)
                    return type;
            }
            L.e("Unrecognized code " + code);
            return UNSPECIFIED_ERROR;
        }
    }

    //
    // Instance 
    //

    @NonNull
    private final CPMCPWR_RspCode mResponseCode;

    /**
     * The response code is set here before a subclass constructor body runs, so success() already
     * works when subclasses decide whether to read a payload.
     */
    protected CPMCPWR_Packet(@NonNull Packet.Type type, @NonNull CPMCPWR_RspCode rspCode) {
        super(type);

        mResponseCode = rspCode;
    }

    public CPMCPWR_RspCode getRspCode() {
        return mResponseCode;
    }
    
    public boolean success() {
        return mResponseCode.success();
    }

    @Nullable
    public static CPMCPWR_Packet decode(@NonNull Decoder d) throws PacketDecodingError {
        // The reads happen in a fixed order: op code byte, response code byte, then a status byte
        // on success, and only then the subclass payload.
        int innerOpCodeCode = d.uint8();
        CPMCPW_OpCode innerOpCode = CPMCPW_OpCode.fromCode(innerOpCodeCode);

        int rspCodeCode = d.uint8();
        CPMCPWR_RspCode rspCode = CPMCPWR_RspCode.fromCode(rspCodeCode);

        // An OPCODE_NOT_SUPPORTED reply yields null before any payload is read, so no subclass is
        // built for it.
        if (rspCode ==  CPMCPWR_RspCode.OPCODE_NOT_SUPPORTED) {
            L.w("decode OPCODE_NOT_SUPPORTED");
            return null;
        }

        // On success one more byte is consumed here, so every subclass constructor starts reading
        // after it.
        if (rspCode.success()) {
            // Status byte: low 7 bits hold a status code, the high bit a flag
            int statusByte = d.uint8();

            int rspStatusCode = statusByte & 0x7F;
            CPMCPWR_RspCode.fromCode(rspStatusCode);

            boolean hasFlag = (statusByte & 0x80) > 0;
        }

        // Subclasses that take the decoder read a payload; those without it carry only the
        // response code.
        switch (innerOpCode) {
            case FACTORY_CALIBRATE:
                return new CPMCPWR_FactoryCalibratePacket(rspCode, d);
            case ENABLE_ANT_RADIO:
                return new CPMCPWR_EnableAntRadioPacket(rspCode);
            case SET_SLOPE:
                return new CPMCPWR_SetSlopePacket(rspCode);
            case SET_TEMP_SLOPE:
                return new CPMCPWR_SetTempSlopePacket(rspCode);
            case ASSIGN_DEVICE_INFO:
                return new CPMCPWR_AssignDeviceInfoPacket(rspCode, d);
            case READ_TEMPERATURE:
                return new CPMCPWR_ReadTemperaturePacket(rspCode, d);
            case READ_ACCELEROMETER:
                return new CPMCPWR_ReadAcceleromoterPacket(rspCode, d);
            case TRAINER_SET_RESISTANCE_MODE:
                return new CPMCPWR_SetModeResPacket(rspCode, d);
            case TRAINER_SET_STANDARD_MODE:
                return new CPMCPWR_SetModeStdPacket(rspCode, d);
            case TRAINER_SET_ERG_MODE:
                return new CPMCPWR_SetModeErgPacket(rspCode, d);
            case TRAINER_SET_SIM_MODE:
                return new CPMCPWR_SetModeSimPacket(rspCode);
            case TRAINER_SET_FTP_MODE:
                return new CPMCPWR_SetModeFtpPacket(rspCode, d);
            case TRAINER_SET_CRR_ROLLING_RESISTANCE_COEF:
                return new CPMCPWR_SetRollingResistancePacket(rspCode);
            case TRAINER_SET_C:
                return new CPMCPWR_SetWindResistancePacket(rspCode);
            case TRAINER_SET_GRADE:
                return new CPMCPWR_SetGradePacket(rspCode);
            case TRAINER_SET_WIND_SPEED:
                return new CPMCPWR_SetWindSpeedPacket(rspCode);
            case TRAINER_SET_WHEEL_CIRCUMFERENCE:
                return new CPMCPWR_SetWheelCircumferencePacket(rspCode);
            case TRAINER_READ_MODE:
                return new CPMCPWR_ReadModePacket(rspCode, d);
            case TRAINER_INIT_SPINDOWN:
                return new CPMCPWR_InitSpindownPacket(rspCode);
            case TRAINER_INIT_BRAKE_ON_SPINDOWN:
                return new CPMCPWR_InitSpindownBrakeOnPacket(rspCode);
            case TRAINER_READ_MODEL_BRAKE_STRENGTH:
                return new CPMCPWR_ReadModelBrakeStrengthPacket(rspCode, d);
            case TRAINER_READ_BRAKE_STRENGTH_FACTOR:
                return new CPMCPWR_ReadBrakeStrengthFactorPacket(rspCode, d);
            case TRAINER_READ_CALIBRATION_CAPABILITIES:
                return new CPMCPWR_ReadTrainerCalibrationCapabilitiesPacket(rspCode, d);
            case TRAINER_TEST_OP:
                return new CPMCPWR_TestOpPacket(rspCode);
            case READ_CALIBRATION:
                return new CPMCPWR_ReadCalibrationPacket(rspCode, d);
            case READ_DEVICE_INFO:
                return new CPMCPWR_ReadDeviceInfoPacket(rspCode, d);
            case READ_DEVICE_CAPABILITIES:
                return new CPMCPWR_ReadDeviceCapabilitiesPacket(rspCode, d);
            case TRAINER_SET_BRAKE_STRENGTH_FACTOR:
                return new CPMCPWR_SetBrakeStrengthFactorPacket(rspCode, d);
            case TRAINER_SET_FEATURE_ENABLED_STATE:
                return new CPMCPWR_SetTrainerFeatureEnabledPacket(rspCode, d);
            case TRAINER_READ_FEATURE_ENABLED_STATE:
                return new CPMCPWR_ReadTrainerFeatureEnabledPacket(rspCode, d);

            // An op code with no response type here is logged and returns null.
            default:
                L.e("create unexpected inner op code", innerOpCode);
                return null;
        }
    }
}
