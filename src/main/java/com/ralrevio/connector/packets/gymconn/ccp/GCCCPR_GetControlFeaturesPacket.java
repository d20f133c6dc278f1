/*
 * Decodes the answer to the get-control-features request into eight support flags and exposes them
 * through FEControl.FEControlFeatures. The constructor reads a 32-bit mask only when the response
 * code is success and tests one bit per feature. It stores each result in a final field that the
 * matching supports getter returns unchanged. encode gives the op code byte 1, the value
 * GCCCPR_Packet.create maps back to this class.
 */
package com.ralrevio.connector.packets.gymconn.ccp;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.fitequip.FEControl;
import com.ralrevio.connector.packets.Packet;

public class GCCCPR_GetControlFeaturesPacket extends GCCCPR_Packet implements FEControl.FEControlFeatures {

    /**
     * Op code byte for this request; it matches case 1 in GCCCPR_Packet.create, which builds this
     * class from the reply.
     */
    public static byte encode() {
        return 1;
    }


    private final boolean isSpeedControlSupported;
    private final boolean isInclinationControlSupported;
    private final boolean isResistanceControlSupported;
    private final boolean isTargetPowerControlSupported;
    private final boolean isTargetHeartRateControlSupported;

    private final boolean isIndoorBikeSimulationControlSupported;
    private final boolean isSupportedSettingsReportingSupported;
    private final boolean isWorkoutControlSupported;

    public GCCCPR_GetControlFeaturesPacket(@GCCCP_RspCode.GCCCP_RspCodeEnum int rspCode, @NonNull Decoder decoder) {
        super(Packet.Type.GCCCPR_GetControlFeaturesPacket, rspCode);

        // Read as uint32 into a long so bit 31 stays positive; in an int it would be the sign bit.
        // A failure answer carries no mask, and every feature reads as unsupported.
        long features = success() ? decoder.uint32() : 0;

        // Bits 0 to 4 hold the five basic controls; for example, a mask of 0x00000005 sets speed
        // and resistance only.
        isSpeedControlSupported          = (features & 0x00000001) == 0x00000001;
        isInclinationControlSupported    = (features & 0x00000002) == 0x00000002;
        isResistanceControlSupported     = (features & 0x00000004) == 0x00000004;
        isTargetPowerControlSupported    = (features & 0x00000008) == 0x00000008;
        isTargetHeartRateControlSupported= (features & 0x00000010) == 0x00000010;

        // Only bits 25, 30 and 31 are tested above bit 4; every other bit in the mask is ignored.
        isIndoorBikeSimulationControlSupported = (features & 0x02000000) == 0x02000000;
        isSupportedSettingsReportingSupported = (features & 0x40000000) == 0x40000000;
        // The mask is a long literal. A plain int 0x80000000 would widen to 0xFFFFFFFF80000000,
        // the AND would still give 0x80000000, and the comparison would never match.
        isWorkoutControlSupported = (features & 0x80000000L) == 0x80000000L;
    }

    @Override
    public boolean supportsIncline() {
        return isInclinationControlSupported;
    }

    @Override
    public boolean supportsIndoorBikeSimulation() {
        return isIndoorBikeSimulationControlSupported;
    }

    @Override
    public boolean supportsResistance() {
        return isResistanceControlSupported;
    }

    @Override
    public boolean supportsSpeed() {
        return isSpeedControlSupported;
    }

    @Override
    public boolean supportsSupportedSettingsReporting() {
        return isSupportedSettingsReportingSupported;
    }

    @Override
    public boolean supportsTargetHeartRate() {
        return isTargetHeartRateControlSupported;
    }

    @Override
    public boolean supportsTargetPower() {
        return isTargetPowerControlSupported;
    }

    @Override
    public boolean supportsWorkoutControl() {
        return isWorkoutControlSupported;
    }

    @Override
    public String toString() {
        return "GCCCPR_GetControlFeaturesPacket [" +
                "spd=" + isSpeedControlSupported + " " +
                "inc=" + isInclinationControlSupported + " " +
                "res=" + isResistanceControlSupported + " " +
                "pwr=" + isTargetPowerControlSupported + " " +
                "hr=" + isTargetHeartRateControlSupported + " " +
                "sim=" + isIndoorBikeSimulationControlSupported + " " +
                "rep=" + isSupportedSettingsReportingSupported + " " +
                "con=" + isWorkoutControlSupported +
                ']';
    }
}
