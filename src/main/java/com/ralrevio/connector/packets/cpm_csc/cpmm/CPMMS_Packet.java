/*
 * Builds a CPMM_Packet from a flagged, variable-length record read sequentially from a Decoder. A
 * 16-bit flag word comes first, then a signed 16-bit power value that is always present, then
 * optional fields, each read only when its flag bit is set. Because the decoder is read in order,
 * the optional blocks must stay in this sequence: reordering a block or dropping a read would
 * misalign every later field. Bits 1 and 3 carry no field of their own and only qualify the pedal
 * balance and torque values, and bits 12 to 15 are ignored.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmm;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.BikeTorque;

public class CPMMS_Packet {

    /**
     * These limits are passed to CPMM_Packet together with the wheel and crank counters; the crank
     * limits differ from the wheel limits and from those in CPMMW_Packet.
     */
    static final int MAX_WHEEL_REVS = 32000;

    static final int MAX_WHEEL_REVS_TICKS = 2048;

    static final int MAX_CRANK_REVS = 64000;

    static final int MAX_CRANK_REVS_TICKS = 1024;

    @NonNull
    public static CPMM_Packet create(@NonNull Decoder decoder) {
        CPMM_Packet packet = new CPMM_Packet();

        int bits = decoder.uint16();

        // Each flag isolates one bit with a mask; because the word is at most 16 bits, the int is
        // never negative, so a result greater than 0 means the bit is set.
        boolean hasPedalPowerBalance = (bits & 0x01) > 0; // b00000000000000000000000000000001

        boolean pedalPowerBalanceKnownLeft = (bits & 0x02) > 0; // b00000000000000000000000000000010

        boolean hasAccumTorque = (bits & 0x04) > 0; // b00000000000000000000000000000100

        boolean accumulatedTorqueFromCrank = (bits & 0x08) > 0; // b00000000000000000000000000001000

        boolean hasWheelRevs = (bits & 0x10) > 0; // b00000000000000000000000000010000

        boolean hasCrankRevs = (bits & 0x20) > 0; // b00000000000000000000000000100000

        boolean hasExtremeForceMagnitudes = (bits & 0x40) > 0; // b00000000000000000000000001000000

        boolean hasExtremeTorqueMagnitudes = (bits & 0x80) > 0; // b00000000000000000000000010000000

        boolean hasExtremeAngles = (bits & 0x100) > 0; // b00000000000000000000000100000000

        boolean hasDeadSpotAngleTop = (bits & 0x200) > 0; // b00000000000000000000001000000000

        boolean hasDeadSpotAngleBottom = (bits & 0x400) > 0; // b00000000000000000000010000000000

        boolean hasAccumEnergy = (bits & 0x800) > 0; // b00000000000000000000100000000000

        int powerWatts = decoder.sint16();
        packet.setPower(powerWatts);

        if (hasPedalPowerBalance) {
            int pedalPowerBalance = decoder.uint8();
            // The raw balance is in half-percent units, so a raw value of 101 becomes 50.5
            // percent.
            float pedalPowerBalancePercent = pedalPowerBalance / 2.0f;
            packet.setPedalPowerBalance(pedalPowerBalanceKnownLeft, pedalPowerBalancePercent);
        }

        if (hasAccumTorque) {
            // Passed undivided in 1/32 Nm units, unlike the extreme torque values below, which are
            // converted to Nm here.
            int accumTorque_1_32Nm = decoder.uint16();
            BikeTorque.TorqueSource accumTorqueSource = accumulatedTorqueFromCrank ? //
                    BikeTorque.TorqueSource.CRANK : //
                    BikeTorque.TorqueSource.WHEEL;
            packet.setAccumTorque(accumTorque_1_32Nm, accumTorqueSource);
        }

        if (hasWheelRevs) {
            long wheelRevs = decoder.uint32();
            int wheelRevsTicks = decoder.uint16();
            packet.setWheelRevs(wheelRevs, wheelRevsTicks, MAX_WHEEL_REVS, MAX_WHEEL_REVS_TICKS);
        }

        if (hasCrankRevs) {
            int crankRevs = decoder.uint16();
            int crankRevsTicks = decoder.uint16();
            packet.setCrankRevs(crankRevs, crankRevsTicks, MAX_CRANK_REVS, MAX_CRANK_REVS_TICKS);
        }

        if (hasExtremeForceMagnitudes) {
            int extremeForceMagnitudeMaxN = decoder.sint16();
            int extremeForceMagnitudeMinN = decoder.sint16();
            packet.setExtremeForceMagnitudes(extremeForceMagnitudeMaxN, extremeForceMagnitudeMinN);
        }

        if (hasExtremeTorqueMagnitudes) {
            double extremeTorqueMagnitudeMax_1_32Nm = decoder.sint16();
            double extremeTorqueMagnitudeMin_1_32Nm = decoder.sint16();
            // Example: a raw 64 gives 64 / 32.0 = 2.0 Nm, and a raw -32 gives -1.0 Nm.
            double extremeTorqueMagnitudeMaxNm = extremeTorqueMagnitudeMax_1_32Nm / 32.0;
            double extremeTorqueMagnitudeMinNm = extremeTorqueMagnitudeMin_1_32Nm / 32.0;
            packet.setExtremeTorqueMagnitudes(extremeTorqueMagnitudeMaxNm, extremeTorqueMagnitudeMinNm);
        }

        if (hasExtremeAngles) {
            // Example: 0x05A0B4 gives max 0x0B4 = 180 and min 0x05A = 90 degrees; the shift alone
            // is enough for min because the value has only 24 bits.
            long extremeAngles = decoder.uint24(); // [12  bit max |  12 bit min]
            int extremeAngleMaxDegrees = (int) (extremeAngles & 0x00000FFF);
            int extremeAngleMinDegrees = (int) (extremeAngles >> 12);
            packet.setExtremeAngles(extremeAngleMaxDegrees, extremeAngleMinDegrees);
        }

        if (hasDeadSpotAngleTop) {
            int deadSpotAngleTopDeg = decoder.uint16();
            packet.setDeadSpotAngleTop(deadSpotAngleTopDeg);
        }

        if (hasDeadSpotAngleBottom) {
            int deadSpotAngleBottomDeg = decoder.uint16();
            packet.setDeadSpotAngleBottom(deadSpotAngleBottomDeg);
        }

        if (hasAccumEnergy) {
            int accumEnergyKj = decoder.uint16();
            packet.setAccumEnergy(accumEnergyKj);

        }

        // The packet holds the power plus only those optional fields whose flags were set.
        return packet;
    }
}
