/*
 * Holds one muscle-oxygen reading: total hemoglobin concentration and saturated hemoglobin
 * percent, each paired with an optical measurement state. The constructor fixes all four values,
 * so an instance never changes after it is built. The getters return those values as given, and
 * equals, hashCode and toString build on the same four fields plus whatever the Packet base class
 * compares.
 */
package com.ralrevio.connector.packets.muscleoxygen;

import com.ralrevio.connector.capabilities.OpticalMeasurementState;
import com.ralrevio.connector.packets.Packet;

public class MuscleOxygenPacket extends Packet {

    private final OpticalMeasurementState totalHemoglobinConcentrationReadingState;
    private final double totalHemoglobinConcentration;
    private final OpticalMeasurementState saturatedHemoglobinPercentReadingState;
    private final double saturatedHemoglobinPercent;

    /**
     * The Double arguments are unboxed into primitive fields, so passing null for either number
     * throws NullPointerException here.
     */
    public MuscleOxygenPacket(OpticalMeasurementState totalHemoglobinConcentrationReadingState,
                              Double totalHemoglobinConcentration,
                              OpticalMeasurementState saturatedHemoglobinPercentReadingState,
                              Double saturatedHemoglobinPercent) {
        super(Type.MuscleOxygenPacket);

        this.totalHemoglobinConcentrationReadingState = totalHemoglobinConcentrationReadingState;
        this.totalHemoglobinConcentration = totalHemoglobinConcentration;
        this.saturatedHemoglobinPercentReadingState = saturatedHemoglobinPercentReadingState;
        this.saturatedHemoglobinPercent = saturatedHemoglobinPercent;
    }


    /**
     * @return the Total Hemoglobin Concentration Reading State.
     */
    public OpticalMeasurementState getTotalHemoglobinConcentrationReadingState() {
        return totalHemoglobinConcentrationReadingState;
    }

    /**
     * @return the Saturated Hemoglobin Percent Reading State.
     */
    public OpticalMeasurementState getSaturatedHemoglobinPercentReadingState() {
        return saturatedHemoglobinPercentReadingState;
    }

    /**
     * @return the Total Hemoglobin Concentration.
     */
    public double getTotalHemoglobinConcentration() {
        return totalHemoglobinConcentration;
    }

    /**
     * @return the Saturated Hemoglobin Percent.
     */
    public double getSaturatedHemoglobinPercent() {
        return saturatedHemoglobinPercent;
    }


    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        // Uses an exact class match rather than instanceof, so a subclass instance is never equal
        // to a plain MuscleOxygenPacket.
        if (other == null || getClass() != other.getClass()) return false;

        MuscleOxygenPacket that = (MuscleOxygenPacket) other;

        if (!super.equals(other)) return false;
        // Double.compare rather than == makes NaN equal to NaN and keeps 0.0 and -0.0 apart, which
        // matches the bit-based hashing in hashCode.
        if (Double.compare(that.totalHemoglobinConcentration, totalHemoglobinConcentration) != 0)
            return false;
        if (Double.compare(that.saturatedHemoglobinPercent, saturatedHemoglobinPercent) != 0)
            return false;
        // The measurement states are compared by reference identity, not with equals.
        if (totalHemoglobinConcentrationReadingState != that.totalHemoglobinConcentrationReadingState)
            return false;
        return saturatedHemoglobinPercentReadingState == that.saturatedHemoglobinPercentReadingState;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Calls hashCode on each state directly, so a null state throws here even though equals
        // would accept two nulls.
        result = 31 * result + totalHemoglobinConcentrationReadingState.hashCode();
        long temp;
        temp = Double.doubleToLongBits(totalHemoglobinConcentration);
        // Folds the 64 bits into 32 by XOR-ing the high half onto the low half. For 1.0 the bits
        // are 0x3FF0000000000000, so this adds 0x3FF00000.
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + saturatedHemoglobinPercentReadingState.hashCode();
        temp = Double.doubleToLongBits(saturatedHemoglobinPercent);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "MuscleOxygenPacket{" +
                "mTotalHemoglobinConcentrationReadingState=" + totalHemoglobinConcentrationReadingState +
                ", mTotalHemoglobinConcentration=" + totalHemoglobinConcentration +
                ", mSaturatedHemoglobinPercentReadingState=" + saturatedHemoglobinPercentReadingState +
                ", mSaturatedHemoglobinPercent=" + saturatedHemoglobinPercent +
                '}';
    }

}
