/*
 * Holds one muscle-oxygen reading as an immutable value: a total hemoglobin concentration and a
 * saturated hemoglobin percentage, each paired with an OpticalMeasurementState describing that
 * reading. The constructor fixes all four values under the MuscleOxygenPacket type. equals and
 * hashCode cover the same four fields plus whatever Packet itself compares, so packets whose
 * fields all match hash and compare alike.
 */
package com.ralrevio.connector.packets.muscleoxygen;

import com.ralrevio.connector.capabilities.OpticalMeasurementState;
import com.ralrevio.connector.packets.Packet;

public class MuscleOxygenPacket extends Packet {

    private final OpticalMeasurementState mTotalHemoglobinConcentrationReadingState;
    private final double                  mTotalHemoglobinConcentration;

    private final OpticalMeasurementState mSaturatedHemoglobinPercentReadingState;
    private final double                  mSaturatedHemoglobinPercent;

    /**
     * Takes boxed Doubles but stores primitives, so passing null for either number throws
     * NullPointerException on unboxing; the two states are stored as given.
     */
    public MuscleOxygenPacket(OpticalMeasurementState totalHemoblobinConcentrationReadingState, Double totalHemoglobinConcentration, 
            OpticalMeasurementState saturatedHemoglobinPercentReadingState, Double saturatedHemoglobinPercent) {
        super(Type.MuscleOxygenPacket);
        this.mTotalHemoglobinConcentrationReadingState =totalHemoblobinConcentrationReadingState;
        this.mTotalHemoglobinConcentration= totalHemoglobinConcentration;
        this.mSaturatedHemoglobinPercentReadingState = saturatedHemoglobinPercentReadingState;
        this.mSaturatedHemoglobinPercent = saturatedHemoglobinPercent;
    }

    public OpticalMeasurementState getTotalHemoglobinConcentrationReadingState() {
        return mTotalHemoglobinConcentrationReadingState;
    }
    
    public OpticalMeasurementState getSaturatedHemoglobinPercentReadingState() {
        return mSaturatedHemoglobinPercentReadingState;
    }

    public double getTotalHemoglobinConcentration() {
        return mTotalHemoglobinConcentration;
    }

    public double getSaturatedHemoglobinPercent() {
        return mSaturatedHemoglobinPercent;
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MuscleOxygenPacket that = (MuscleOxygenPacket) o;

        if (!super.equals(o)) return false;
        // Double.compare rather than == treats NaN as equal to NaN and 0.0 as different from -0.0,
        // which matches the bit-pattern hashing in hashCode.
        if (Double.compare(that.mTotalHemoglobinConcentration, mTotalHemoglobinConcentration) != 0) return false;
        if (Double.compare(that.mSaturatedHemoglobinPercent, mSaturatedHemoglobinPercent) != 0) return false;
        // Reading states are compared by identity, not by equals.
        if (mTotalHemoglobinConcentrationReadingState != that.mTotalHemoglobinConcentrationReadingState) return false;
        return mSaturatedHemoglobinPercentReadingState == that.mSaturatedHemoglobinPercentReadingState;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Dereferences both reading states, so each must be non-null for a packet to be hashed.
        result = 31 * result + mTotalHemoglobinConcentrationReadingState.hashCode();
        long temp;
        // Folds the 64 bits of each double into an int by XORing the high half into the low half,
        // the same scheme Double.hashCode uses.
        temp = Double.doubleToLongBits(mTotalHemoglobinConcentration);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + mSaturatedHemoglobinPercentReadingState.hashCode();
        temp = Double.doubleToLongBits(mSaturatedHemoglobinPercent);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "MuscleOxygenPacket{" +
                "mTotalHemoglobinConcentrationReadingState=" + mTotalHemoglobinConcentrationReadingState +
                ", mTotalHemoglobinConcentration=" + mTotalHemoglobinConcentration +
                ", mSaturatedHemoglobinPercentReadingState=" + mSaturatedHemoglobinPercentReadingState +
                ", mSaturatedHemoglobinPercent=" + mSaturatedHemoglobinPercent +
                '}';
    }
}
