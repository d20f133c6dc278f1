/*
 * Builds a CPMM_Packet from a shorter record whose flag word defines four optional fields, read in
 * a fixed order after a mandatory signed power value, in the same sequential way as CPMMS_Packet.
 * Fields this layout lacks are never set on the packet.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmm;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.BikeTorque;

public class CPMMW_Packet {

    /**
     * The wheel and crank counters share the same limits here, unlike in CPMMS_Packet.
     */
    static final int MAX_WHEEL_REVS = 32000;

    static final int MAX_WHEEL_REVS_TICKS = 2048;

    static final int MAX_CRANK_REVS = 32000;

    static final int MAX_CRANK_REVS_TICKS = 2048;

    @NonNull
    public static CPMM_Packet create(@NonNull Decoder decoder) {
        CPMM_Packet packet = new CPMM_Packet();

        // Only bits 0 to 3 are tested, and any higher bit is ignored.
        int bits = decoder.uint16();
        boolean hasPedalPowerBalance = (bits & 0x01) > 0; // b00000000000000000000000000000001
        boolean hasAccumTorque = (bits & 0x02) > 0; // b00000000000000000000000000000010
        boolean hasWheelRevs = (bits & 0x04) > 0; // b00000000000000000000000000000100
        boolean hasCrankRevs = (bits & 0x08) > 0; // b00000000000000000000000000001000

        int powerWatts = decoder.sint16();
        packet.setPower(powerWatts);

        if (hasPedalPowerBalance) {
            int pedalPowerBalance = decoder.uint8();
            float pedalPowerBalancePercent = pedalPowerBalance / 2.0f;
            // This layout has no side bit, so the balance is always reported with the known-left
            // flag set to true.
            packet.setPedalPowerBalance(true, pedalPowerBalancePercent);
        }

        if (hasAccumTorque) {
            int accumTorque_1_32Nm = decoder.uint16();
            // This layout has no source bit, so the torque source is always UNKNOWN.
            packet.setAccumTorque(accumTorque_1_32Nm, BikeTorque.TorqueSource.UNKNOWN);
        }

        if (hasWheelRevs) {
            long wheelRevs = decoder.uint32();
            int wheelRevsTicks_1_2048Sec = decoder.uint16();
            packet.setWheelRevs(wheelRevs, wheelRevsTicks_1_2048Sec, MAX_WHEEL_REVS, MAX_WHEEL_REVS_TICKS);
        }

        if (hasCrankRevs) {
            int crankRevs = decoder.uint16();
            int crankRevsTicks = decoder.uint16();
            packet.setCrankRevs(crankRevs, crankRevsTicks, MAX_CRANK_REVS, MAX_CRANK_REVS_TICKS);
        }

        return packet;
    }
}
