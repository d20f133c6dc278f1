/*
 * Decodes a 32-bit capability mask into twenty boolean flags, one for each bit from 0 to 19, when
 * the packet is constructed from a Decoder. The constructor reads the mask once and then only
 * tests bits, so all state is fixed after construction and every field is final. Bits 20 to 31 are
 * read but not kept. Only the crank length adjustment flag has a getter; the other flags reach
 * callers only through toString.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmf;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

import java.math.BigInteger;

public class CPMCPF_Packet extends Packet {

    /**
     * Each flag is true exactly when its bit in the decoded mask is set, and the fields follow bit
     * order, starting with bit 0 here.
     */
    private final boolean mPedalPowerBalance;
    private final boolean mAccumulatedTorque;
    private final boolean mWheelRevolutionData;
    private final boolean mCrankRevolutionData;
    private final boolean mExtremeMagnitudes;
    private final boolean mExtremeAngles;
    private final boolean mTopAndBottomDeadSpotAngles;
    private final boolean mAccumulatedEnergy;
    private final boolean mOffsetCompensationIndicator;
    private final boolean mOffsetCompensation;
    private final boolean mCyclingPowerMeasurementCharacteristicContentMasking;
    private final boolean mMultipleSensorLocations;
    private final boolean mCrankLengthAdjustment;
    private final boolean mChainLengthAdjustment;
    private final boolean mChainWeightAdjustment;
    private final boolean mSpanLengthAdjustment;
    private final boolean mSensorMeasurementContext;
    private final boolean mInstantaneousMeasurementDirection;
    private final boolean mFactoryCalibrationDate;
    private final boolean mEnhancedOffsetCompensation;

    /**
     * Reads exactly one uint32 from the decoder, so the decoder must be positioned at the mask
     * when this runs, and nothing after the mask is consumed.
     */
    public CPMCPF_Packet(@NonNull Decoder decoder) {
        super(Type.CPMCPF_Packet);

        // Wrapping the value in BigInteger lets testBit take the bit index directly instead of
        // building a shifted mask for each flag.
        BigInteger bits = BigInteger.valueOf(decoder.uint32());
        assert (bits != null);

        // Example: a mask of 0x1008 sets bits 3 and 12, so only mCrankRevolutionData and
        // mCrankLengthAdjustment become true and every other flag stays false.
        mPedalPowerBalance = bits.testBit(0); // 0b00000000000000000000000000000001
        mAccumulatedTorque = bits.testBit(1); // 0b00000000000000000000000000000010
        mWheelRevolutionData = bits.testBit(2); // 0b00000000000000000000000000000100
        mCrankRevolutionData = bits.testBit(3); // 0b00000000000000000000000000001000
        mExtremeMagnitudes = bits.testBit(4); // 0b00000000000000000000000000010000

        mExtremeAngles = bits.testBit(5); // 0b00000000000000000000000000100000
        mTopAndBottomDeadSpotAngles = bits.testBit(6); // 0b00000000000000000000000001000000
        mAccumulatedEnergy = bits.testBit(7); // 0b00000000000000000000000010000000
        mOffsetCompensationIndicator = bits.testBit(8); // 0b00000000000000000000000100000000
        mOffsetCompensation = bits.testBit(9); // 0b00000000000000000000001000000000

        // Bits 10 to 19 continue the same one-flag-per-bit pattern, with each index matching the
        // binary mask in its comment.
        mCyclingPowerMeasurementCharacteristicContentMasking = bits.testBit(10); // 0b00000000000000000000010000000000
        mMultipleSensorLocations = bits.testBit(11); // 0b00000000000000000000100000000000
        mCrankLengthAdjustment = bits.testBit(12); // 0b00000000000000000001000000000000
        mChainLengthAdjustment = bits.testBit(13); // 0b00000000000000000010000000000000
        mChainWeightAdjustment = bits.testBit(14); // 0b00000000000000000100000000000000

        mSpanLengthAdjustment = bits.testBit(15); // 0b00000000000000001000000000000000
        mSensorMeasurementContext = bits.testBit(16); // 0b00000000000000010000000000000000
        mInstantaneousMeasurementDirection = bits.testBit(17); // 0b00000000000000100000000000000000
        mFactoryCalibrationDate = bits.testBit(18); // 0b00000000000001000000000000000000
        mEnhancedOffsetCompensation = bits.testBit(19); // 0b00000000000010000000000000000000
    }

    /**
     * Reports bit 12 of the mask, so it returns true for the 0x1008 example and false for a mask
     * of 0.
     */
    public boolean isSetCrankLengthSupported() {
        return mCrankLengthAdjustment;
    }

    @Override
    public String toString() {
        // Lists every flag in bit order from 0 to 19 under abbreviated labels, for logging.
        return "CPMCPF_Packet [" +
                "pedPwrBal=" + mPedalPowerBalance + " " +
                "accumTorque=" + mAccumulatedTorque + " " +
                "wheelRevData=" + mWheelRevolutionData + " " +
                "crankRevData=" + mCrankRevolutionData + " " +
                "extremeMag=" + mExtremeMagnitudes + " " +
                "extremeAng=" + mExtremeAngles + " " +
                "topBottDeadSpot=" + mTopAndBottomDeadSpotAngles + " " +
                "accumEnergy=" + mAccumulatedEnergy + " " +
                "offsetCompIndic=" + mOffsetCompensationIndicator + " " +
                "offsetComp=" + mOffsetCompensation + " " +
                "cpmmMasking=" + mCyclingPowerMeasurementCharacteristicContentMasking + " " +
                "multiLoc=" + mMultipleSensorLocations + " " +
                "crankLenAdj=" + mCrankLengthAdjustment + " " +
                "chainLenAdj=" + mChainLengthAdjustment + " " +
                "chainWeightAdj=" + mChainWeightAdjustment + " " +
                "spanLenAdj=" + mSpanLengthAdjustment + " " +
                "measContext=" + mSensorMeasurementContext + " " +
                "measDir=" + mInstantaneousMeasurementDirection + " " +
                "calibDate=" + mFactoryCalibrationDate + " " +
                "offsetComp=" + mEnhancedOffsetCompensation +
                ']';
    }

}
