/*
 * Decodes which calibration types the trainer supports and which it currently requires, and
 * answers CalibrationStatus.Data queries from those two bitmasks. The reply carries two unsigned
 * 16-bit masks, supported first and then required, read whatever the response code. Both query
 * methods share one switch that maps each CalibrationType to its flag bit. The request is just the
 * opcode byte.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.CalibrationStatus;
import com.ralrevio.connector.packets.Packet;

public class CPMCPWR_ReadTrainerCalibrationCapabilitiesPacket extends CPMCPWR_Packet implements CalibrationStatus.Data {

    /**
     * These are bit positions 0 through 6 in both masks; for example, a mask of 0x0005 sets wheel
     * circumference and brake strength spindown.
     */
    private static final int FLAG_WHEEL_CIRCUMFERENCE = (1 << 0);
    private static final int FLAG_SYSTEM_DRAG_SPINDOWN = (1 << 1);
    private static final int FLAG_BRAKE_STRENGTH_SPINDOWN = (1 << 2);
    private static final int FLAG_MANUAL_ZERO = (1 << 3);
    private static final int FLAG_FACTORY_CALIBRATION = (1 << 4);
    private static final int FLAG_SLOPE = (1 << 5);
    private static final int FLAG_TEMPERATURE_SLOPE = (1 << 6);

    private final int supported;
    private final int required;

    protected CPMCPWR_ReadTrainerCalibrationCapabilitiesPacket(@NonNull CPMCPWR_RspCode rspCode,  @NonNull Decoder d) {
        super(Packet.Type.CPMCPWR_ReadTrainerCalibrationCapabilitiesPacket, rspCode);

        supported   = d.uint16();
        required    = d.uint16();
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
     * Tests the flag for the given type in the given mask; the masks are unsigned 16-bit values,
     * so a set bit always gives a positive AND result and > 0 works as the bit test.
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
        // Any type without a flag here is passed to Logger.assert_ and reported as neither
        // supported nor required.
        default:
            Logger.assert_(calibrationType);
            return false;
        }
    }
    
    public static byte[] encodeRequest() {
    	Encoder e = new Encoder();
    	e.uint8(CPMCPW_Packet.CPMCPW_OpCode.TRAINER_READ_CALIBRATION_CAPABILITIES.getCode());
    	return e.toByteArray();
    }
}
