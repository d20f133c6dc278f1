/*
 * A packet with no payload; its type alone tells receivers that a manual zero calibration is
 * wanted.
 */
package com.ralrevio.connector.packets.cpm_csc;

import com.ralrevio.connector.packets.Packet;

/**
 * Signal, carrying no data, that a crank torque frequency power meter asks for a manual zero
 * calibration. One shared instance is passed to the helpers.
 */
public class CpmCtfCalibrationRequiredPacket extends Packet {

    /**
     * Holds no state, so a single instance can be reused for every signal.
     */
    public CpmCtfCalibrationRequiredPacket() {
        super(Type.CpmCtfCalibrationRequiredPacket);
    }

    @Override
    public String toString() {
        return "CpmCtfCalibrationRequiredPacket []";
    }
}
