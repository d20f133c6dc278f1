/*
 * Decodes the trainer's answer to a read-calibration-capabilities request and builds that request.
 * A successful response holds two 16-bit bit masks: one for the calibration types the trainer
 * supports and one for the types it requires. Through the CalibrationStatus.Data interface,
 * isSupported and isRequired look up one calibration type in the matching mask with the same bit
 * test.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.CalibrationStatus;
import com.ralrevio.connector.packets.Packet;

public class CPMCPWR_ReadTrainerCalibrationCapabilitiesPacket extends CPMCPWR_Packet implements CalibrationStatus.Data {

    /**
     * Bit positions of each calibration type within both the supported and required masks; only
     * the low seven bits of each 16-bit mask are consulted.
     */
    private static final int FLAG_WHEEL_CIRCUMFERENCE = 0x01;
    private static final int FLAG_SYSTEM_DRAG_SPINDOWN = 0x02;
    private static final int FLAG_BRAKE_STRENGTH_SPINDOWN = 0x04;
    private static final int FLAG_MANUAL_ZERO = 0x08;
    private static final int FLAG_FACTORY_CALIBRATION = 0x10;
    private static final int FLAG_SLOPE = 0x20;
    private static final int FLAG_TEMPERATURE_SLOPE = 0x40;

    private final int supported;
    private final int required;

    protected CPMCPWR_ReadTrainerCalibrationCapabilitiesPacket(@NonNull CPMCPWR_RspCode rspCode, @NonNull Decoder d) {
        super(Packet.Type.CPMCPWR_ReadTrainerCalibrationCapabilitiesPacket, rspCode);

        // On success the two masks are read in order, supported first and then required, so the
        // decoder must hold at least four more bytes.
        if (success()) {
            supported = d.uint16();
            required = d.uint16();
        } else {
            // A failed response carries no masks, and nothing is read from the decoder.
            supported = 0;
            required = 0;
        }
    }

    @Override
    public boolean isRequired(@NonNull CalibrationStatus.CalibrationType calibrationType) {
        return isBitSet(calibrationType, required);
    }

    @Override
    public boolean isSupported(@NonNull CalibrationStatus.CalibrationType calibrationType) {
        return isBitSet(calibrationType, supported);
    }

    @Override
    public String toString() {
        return "CPMCPWR_ReadTrainerCalibrationCapabilitiesPacket [" + getRspCode() + "]";
    }

    /**
     * Maps the calibration type to its flag and tests that bit, so with mask 0x0009
     * WHEEL_CIRCUMFERENCE and MANUAL_ZERO are true and every other type is false; a type with no
     * case here is passed to Logger.assert_ and reported as false.
     */
    private boolean isBitSet(@NonNull CalibrationStatus.CalibrationType calibrationType, int mask) {
        switch (calibrationType) {
            case WHEEL_CIRCUMFERENCE:
                return (mask & FLAG_WHEEL_CIRCUMFERENCE) > 0;
            case SYSTEM_DRAG_SPINDOWN:
                return (mask & FLAG_SYSTEM_DRAG_SPINDOWN) > 0;
            case BRAKE_STRENGTH_SPINDOWN:
                return (mask & FLAG_BRAKE_STRENGTH_SPINDOWN) > 0;
            case MANUAL_ZERO:
                return (mask & FLAG_MANUAL_ZERO) > 0;
            case FACTORY_CALIBRATION:
                return (mask & FLAG_FACTORY_CALIBRATION) > 0;
            case SLOPE:
                return (mask & FLAG_SLOPE) > 0;
            case TEMPERATURE_SLOPE:
                return (mask & FLAG_TEMPERATURE_SLOPE) > 0;
            default:
                Logger.assert_(calibrationType);
                return false;
        }
    }

    /**
     * The request is a single byte, the opcode, with no parameters.
     */
    public static byte[] encodeRequest() {
        Encoder e = new Encoder();
        e.uint8(CPMCPW_OpCode.TRAINER_READ_CALIBRATION_CAPABILITIES.getCode());
        return e.toByteArray();
    }

}
