package com.ralrevio.connector.packets.cpm_csc.cpmm;

import androidx.annotation.NonNull;

import com.ralrevio.connector.capabilities.BikeTorque;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpm_csc.CrankRevsPacket;
import com.ralrevio.connector.packets.cpm_csc.WheelRevsPacket;

/**
 * Cycling power measurement data, including optional wheel and crank revolution data.
 */
public class CPMM_Packet extends Packet implements CrankRevsPacket, WheelRevsPacket {

    /**
     * Equals the largest 16-bit value. The accumulated torque mask in setAccumTorque uses the same
     * 0xFFFF.
     */
    public final static int ROLLOVER_ACCUMULATED_TORQUE = 0xFFFF;
    public final static int ROLLOVER_ACCUMULATED_ENERGY = 0xFFFF;

    public CPMM_Packet() {
        super(Type.CPMM_Packet);
    }

    /**
     * Variant that carries the sensor timestamp in ms through to Packet.
     */
    public CPMM_Packet(long sensorTS_ms) {
        super(Type.CPMM_Packet, sensorTS_ms);
    }

    private boolean mHasPower;
    private double mPowerWatts;

    /**
     * Every accessor synchronizes on the packet. This lets a setter's paired writes, such as a has
     * flag plus its values, appear atomic to readers.
     */
    public synchronized final double getPowerWatts() {
        return mPowerWatts;
    }

    public synchronized final boolean hasPower() {
        return mHasPower;
    }

    @NonNull
    public synchronized final CPMM_Packet setPower(double powerWatts) {
        // No method in this class resets a has flag to false. Once a field group is set, it stays
        // reported until the packet is discarded.
        mHasPower = true;
        mPowerWatts = powerWatts;
        return this;
    }

    // ------------------------------------------------------------------------

    private boolean mHasExtremeAngles;
    private int mExtremeAngleMinDeg;
    private int mExtremeAngleMaxDeg;

    public synchronized final boolean hasExtremeAngles() {
        return mHasExtremeAngles;
    }

    /**
     * @return The maximum of the set of extreme pedal angles, measured in degrees.
     */
    public synchronized final int getExtremeAngleMaxDeg() {
        return mExtremeAngleMaxDeg;
    }

    /**
     * @return The minimum of the set of extreme pedal angles, measured in degrees.
     */
    public synchronized final int getExtremeAngleMinDeg() {
        return mExtremeAngleMinDeg;
    }

    /**
     * Extreme pedal angles
     *
     * @param extremeAngleMaxDeg The maximum extreme pedal angle, in degrees.
     * @param extremeAngleMinDeg The minimum extreme pedal angle, in degrees.
     */
    @NonNull
    public synchronized final CPMM_Packet setExtremeAngles(int extremeAngleMaxDeg, int extremeAngleMinDeg) {
        // Parameters come max first, then min, while toString prints min before max. Keep the
        // argument order in mind when calling.
        mHasExtremeAngles = true;
        mExtremeAngleMaxDeg = extremeAngleMaxDeg;
        mExtremeAngleMinDeg = extremeAngleMinDeg;
        return this;
    }

    // ------------------------------------------------------------------------

    private boolean mHasExtremeForceMagnitudes;
    private int mExtremeForceMagnitudeMinN;
    private int mExtremeForceMagnitudeMaxN;

    public synchronized final boolean hasExtremeForceMagnitudes() {
        return mHasExtremeForceMagnitudes;
    }

    /**
     * @return The magnitude of maximum instantaneous force, in Newtons.
     */
    public synchronized final int getExtremeForceMagnitudeMaxNewtons() {
        return mExtremeForceMagnitudeMaxN;
    }

    /**
     * @return The magnitude of minimum instantaneous force, in Newtons.
     */
    public synchronized final int getExtremeForceMagnitudeMinNewtons() {
        return mExtremeForceMagnitudeMinN;
    }

    /**
     * @param extremeForceMagnitudeMaxN The magnitude of maximum instantaneous force, in Newtons.
     * @param extremeForceMagnitudeMinN The magnitude of minimum instantaneous force, in Newtons.
     */
    @NonNull
    public synchronized final CPMM_Packet setExtremeForceMagnitudes(int extremeForceMagnitudeMaxN,
            int extremeForceMagnitudeMinN) {
        // Same max-then-min parameter order as setExtremeAngles.
        mHasExtremeForceMagnitudes = true;
        mExtremeForceMagnitudeMaxN = extremeForceMagnitudeMaxN;
        mExtremeForceMagnitudeMinN = extremeForceMagnitudeMinN;
        return this;
    }

    // ------------------------------------------------------------------------

    private boolean mHasExtremeTorqueMagnitudes;
    private double mExtremeTorqueMagnitudeMinNm;
    private double mExtremeTorqueMagnitudeMaxNm;

    public synchronized final boolean hasExtremeTorqueMagnitudes() {
        return mHasExtremeTorqueMagnitudes;
    }

    /**
     * @return The magnitude of maximum instantaneous torque, in Nm.
     */
    public synchronized final double getExtremeTorqueMagnitudeMaxNm() {
        return mExtremeTorqueMagnitudeMaxNm;
    }

    /**
     * @return The magnitude of minimum instantaneous torque, in Nm.
     */
    public synchronized final double getExtremeTorqueMagnitudeMinNm() {
        return mExtremeTorqueMagnitudeMinNm;
    }

    /**
     * @param extremeTorqueMagnitudeMaxNm The magnitude of maximum instantaneous torque, in Nm.
     * @param extremeTorqueMagnitudeMinNm The magnitude of minimum instantaneous torque, in Nm.
     */
    @NonNull
    public synchronized final CPMM_Packet setExtremeTorqueMagnitudes(double extremeTorqueMagnitudeMaxNm,
            double extremeTorqueMagnitudeMinNm) {
        // Same max-then-min parameter order as setExtremeAngles. The values are doubles in Nm, not
        // integer units.
        mHasExtremeTorqueMagnitudes = true;
        mExtremeTorqueMagnitudeMaxNm = extremeTorqueMagnitudeMaxNm;
        mExtremeTorqueMagnitudeMinNm = extremeTorqueMagnitudeMinNm;
        return this;
    }

    // ------------------------------------------------------------------------

    private boolean mHasPedalSmoothness;
    private boolean mIsPedalSmoothnessCombinedSystem;
    /**
     * -1 marks a smoothness value that is unset or belongs to the inactive system.
     * hasPedalSmoothness alone does not tell which getters hold real values; check
     * isPedalSmoothnessCombinedSystem as well.
     */
    private float mPedalSmoothnessCombined = -1;
    private float mPedalSmoothnessLeft = -1;
    private float mPedalSmoothnessRight = -1;

    public synchronized final boolean hasPedalSmoothness() {
        return mHasPedalSmoothness;
    }

    public synchronized final boolean isPedalSmoothnessCombinedSystem() {
        return mIsPedalSmoothnessCombinedSystem;
    }

    public synchronized final float getPedalSmoothnessCombined() {
        return mPedalSmoothnessCombined;
    }

    /**
     * Set Combined Pedal Smoothness.<br>
     * If Left/Right system currently set, Left/Right will be cleared.
     *
     * @param combinedSmoothnessPercent, the combined smoothness percentage.
     */
    @NonNull
    public synchronized final CPMM_Packet setPedalSmoothnessCombined(float combinedSmoothnessPercent) {
        mHasPedalSmoothness = true;
        // Combined and left/right smoothness exclude each other. The last setter called decides
        // which system is active, and the other system's values are reset to -1.
        mIsPedalSmoothnessCombinedSystem = true;
        mPedalSmoothnessCombined = combinedSmoothnessPercent;
        mPedalSmoothnessLeft = -1;
        mPedalSmoothnessRight = -1;
        return this;
    }

    public synchronized final float getPedalSmoothnessLeft() {
        return mPedalSmoothnessLeft;
    }

    public synchronized final float getPedalSmoothnessRight() {
        return mPedalSmoothnessRight;
    }

    /**
     * Set Left/Right Pedal Smoothness.<br>
     * If Combined System currently set, Combined system value will be cleared.
     *
     * @param left,  the left smoothness percentage.
     * @param right, the right smoothness percentage.
     */
    @NonNull
    public synchronized final CPMM_Packet setPedalSmoothnessLeftRight(float left, float right) {
        mHasPedalSmoothness = true;
        // Mirror of setPedalSmoothnessCombined. The combined value goes back to -1, so only the
        // left and right values describe the active system.
        mIsPedalSmoothnessCombinedSystem = false;
        mPedalSmoothnessCombined = -1;
        mPedalSmoothnessLeft = left;
        mPedalSmoothnessRight = right;
        return this;
    }

    // ------------------------------------------------------------------------

    private boolean mHasAccumTorque;
    /**
     * In 1/32 Nm steps and masked to 16 bits on set. For example, 320 stands for 10 Nm.
     */
    private int mAccumTorque_1_32Nm;
    @NonNull
    private BikeTorque.TorqueSource mAccumTorqueSource;

    {
        // Runs before either constructor body, so the @NonNull torque source is never null, even
        // when setAccumTorque has not been called.
        mAccumTorqueSource = BikeTorque.TorqueSource.UNKNOWN;
    }

    public synchronized final boolean hasAccumTorque() {
        return mHasAccumTorque;
    }

    /**
     * @return An accumulation of torque measurements, in 1/32 Nm increments. Rollover:
     * ROLLOVER_ACCUMULATED_TORQUE.
     */
    public synchronized final int getAccumTorque_1_32Nm() {
        return mAccumTorque_1_32Nm;
    }

    /**
     * @return The source for the accumulated torque values.
     */
    @NonNull
    public synchronized final BikeTorque.TorqueSource getAccumTorqueSource() {
        return mAccumTorqueSource;
    }

    /**
     * @param accumTorque_1_32Nm An accumulation of torque measurements, in 1/32 Nm increments. Rollover:
     *                           ROLLOVER_ACCUMULATED_TORQUE.
     * @param accumTorqueSource  The source
     */
    @NonNull
    public synchronized final CPMM_Packet setAccumTorque(int accumTorque_1_32Nm,
            @NonNull BikeTorque.TorqueSource accumTorqueSource) {
        mHasAccumTorque = true;
        // Only the low 16 bits are kept, so the stored value always lies in
        // 0..ROLLOVER_ACCUMULATED_TORQUE. For example, 65537 is stored as 1 and -1 as 65535.
        // Callers comparing two readings must allow for this wraparound.
        mAccumTorque_1_32Nm = accumTorque_1_32Nm & 0xFFFF;
        mAccumTorqueSource = accumTorqueSource;
        return this;
    }

    // ------------------------------------------------------------------------

    private boolean mHasPedalPowerBalance;
    private boolean mPedalPowerBalanceKnownLeft;
    private float mPedalPowerBalancePercent;

    public synchronized final boolean hasPedalPowerBalance() {
        return mHasPedalPowerBalance;
    }

    public synchronized final boolean isPowerBalanceKnownLeft() {
        return mPedalPowerBalanceKnownLeft;
    }

    /**
     * Pedal Power Balance.
     *
     * @return the power balance percentage.
     */
    public synchronized final float getPedalPowerBalancePercent() {
        return mPedalPowerBalancePercent;
    }

    /**
     * Set Pedal Power Balance.
     *
     * @param isKnownLeft, true if the balance is known to refer to the left pedal.
     * @param percent,     the power balance percentage.
     */
    @NonNull
    public synchronized final CPMM_Packet setPedalPowerBalance(boolean isKnownLeft, float percent) {
        mHasPedalPowerBalance = true;
        // false means the side is unknown, not that the balance refers to the right pedal.
        // toString prints it as "unknown".
        mPedalPowerBalanceKnownLeft = isKnownLeft;
        mPedalPowerBalancePercent = percent;
        return this;
    }

    // ------------------------------------------------------------------------

    private boolean mHasTorqueEffectiveness;
    /**
     * -1 until setTorqueEffectiveness is called. Once it has been called, these hold whatever the
     * caller passed, including negative values.
     */
    private float mTorqueEffectivenessLeft = -1;
    private float mTorqueEffectivenessRight = -1;

    public synchronized final boolean hasTorqueEffectiveness() {
        return mHasTorqueEffectiveness;
    }

    /**
     * Torque Effectiveness.
     *
     * @return the left torque effectiveness. -1 if never set.
     */
    public synchronized final float getTorqueEffectivenessLeft() {
        return mTorqueEffectivenessLeft;
    }

    /**
     * Torque Effectiveness.
     *
     * @return the right torque effectiveness. -1 if never set.
     */
    public synchronized final float getTorqueEffectivenessRight() {
        return mTorqueEffectivenessRight;
    }

    /**
     * Set Torque Effectiveness.
     *
     * @param left,  the left torque effectiveness.
     * @param right, the right torque effectiveness.
     */
    @NonNull
    public synchronized final CPMM_Packet setTorqueEffectiveness(float left, float right) {
        mHasTorqueEffectiveness = true;
        mTorqueEffectivenessLeft = left;
        mTorqueEffectivenessRight = right;
        return this;
    }

    // ------------------------------------------------------------------------

    private boolean mHasDeadSpotAngleTop;
    private int mDeadSpotAngleTopDegrees;

    public synchronized final boolean hasDeadSpotAngleTop() {
        return mHasDeadSpotAngleTop;
    }

    public synchronized final int getDeadSpotAngleTopDegrees() {
        return mDeadSpotAngleTopDegrees;
    }

    /**
     * Set Top Dead Spot Angle
     *
     * @param angleTopDegrees The top dead spot angle, in degrees.
     */
    @NonNull
    public synchronized final CPMM_Packet setDeadSpotAngleTop(int angleTopDegrees) {
        mHasDeadSpotAngleTop = true;
        mDeadSpotAngleTopDegrees = angleTopDegrees;
        return this;
    }

    // ------------------------------------------------------------------------

    private boolean mHasDeadSpotAngleBottom;
    private int mDeadSpotAngleBottomDegrees;

    public synchronized final boolean hasDeadSpotAngleBottom() {
        return mHasDeadSpotAngleBottom;
    }

    public synchronized final int getDeadSpotAngleBottomDegrees() {
        return mDeadSpotAngleBottomDegrees;
    }

    /**
     * Set Bottom Dead Spot Angle
     *
     * @param angleBottomDegrees The bottom dead spot angle, in degrees.
     */
    @NonNull
    public synchronized final CPMM_Packet setDeadSpotAngleBottom(int angleBottomDegrees) {
        mHasDeadSpotAngleBottom = true;
        mDeadSpotAngleBottomDegrees = angleBottomDegrees;
        return this;
    }

    // ------------------------------------------------------------------------

    private boolean mHasAccumEnergy;
    private int mAccumEnergyKj;

    public synchronized final boolean hasAccumEnergy() {
        return mHasAccumEnergy;
    }

    /**
     * @return An accumulation of energy, in kJ units. Rollover: ROLLOVER_ACCUMULATED_ENERGY.
     */
    public synchronized final int getAccumEnergyKj() {
        return mAccumEnergyKj;
    }

    /**
     * @param accumEnergyKj An accumulation of energy, in kJ units. Rollover: ROLLOVER_ACCUMULATED_ENERGY.
     */
    @NonNull
    public synchronized final CPMM_Packet setAccumEnergy(int accumEnergyKj) {
        mHasAccumEnergy = true;
        // Stored exactly as given. Unlike accumulated torque, no 16-bit mask is applied here, so
        // any wrapping at ROLLOVER_ACCUMULATED_ENERGY has to be done by the caller.
        mAccumEnergyKj = accumEnergyKj;
        return this;
    }

    // ------------------------------------------------------------------------

    private boolean mHasWheelRevs;
    /**
     * Held as a long, unlike mCrankRevs, to match the WheelRevsPacket getter type.
     */
    private long mWheelRevs;
    private int mWheelRevsTicks;
    /**
     * Rollover period of the tick counter in ms. It is stored only for consumers and never applied
     * to mWheelRevsTicks here.
     */
    private int mWheelRevsTicksRolloverMs;
    private int mWheelRevsTicksPerSec;

    @Override
    public synchronized final boolean hasWheelRevs() {
        return mHasWheelRevs;
    }

    @Override
    public synchronized final long getWheelRevs() {
        return mWheelRevs;
    }

    @Override
    public synchronized final int getWheelRevsTicks() {
        return mWheelRevsTicks;
    }

    @Override
    public synchronized final int getWheelRevsTickRolloverMs() {
        return mWheelRevsTicksRolloverMs;
    }

    @Override
    public synchronized final int getWheelRevsTicksPerSecond() {
        return mWheelRevsTicksPerSec;
    }

    /**
     * Wheel Rev Event
     *
     * @param revs           The number of wheel revolutions.
     * @param eventTicks     The wheel event time, in ticks.
     * @param rolloverMs     The rollover period of the Wheel Event Time in ms.
     * @param eventTicksPerS The number of event time ticks per second.
     */
    @NonNull
    public synchronized final CPMM_Packet setWheelRevs(long revs, int eventTicks, int rolloverMs, int eventTicksPerS) {
        // All four wheel fields change together under the instance lock. A reader on another
        // thread therefore never sees revs from one event paired with ticks from another.
        mHasWheelRevs = true;
        mWheelRevs = revs;
        mWheelRevsTicks = eventTicks;
        mWheelRevsTicksRolloverMs = rolloverMs;
        mWheelRevsTicksPerSec = eventTicksPerS;
        return this;
    }

    // ------------------------------------------------------------------------

    private boolean mHasCrankRevs;
    private int mCrankRevs;
    private int mCrankRevsTicks;
    private int mCrankRevsTicksRolloverMs;
    private int mCrankRevsTicksPerSec;

    @Override
    public synchronized final boolean hasCrankRevs() {
        return mHasCrankRevs;
    }

    @Override
    public synchronized final int getCrankRevs() {
        return mCrankRevs;
    }

    @Override
    public synchronized final int getCrankRevsTicks() {
        return mCrankRevsTicks;
    }

    @Override
    public synchronized final int getCrankRevsTickRolloverMs() {
        return mCrankRevsTicksRolloverMs;
    }

    @Override
    public synchronized final int getCrankRevsTicksPerSecond() {
        return mCrankRevsTicksPerSec;
    }

    /**
     * Crank Rev Event
     *
     * @param revs           The number of crank revolutions.
     * @param eventTicks     The crank event time, in ticks.
     * @param rolloverMs     The rollover period of the Crank Event Time in ms.
     * @param eventTicksPerS The number of event time ticks per second.
     */
    @NonNull
    public synchronized final CPMM_Packet setCrankRevs(int revs, int eventTicks, int rolloverMs, int eventTicksPerS) {
        // Same grouped update as setWheelRevs. Crank revs are an int while wheel revs are a long,
        // so the two types are not interchangeable.
        mHasCrankRevs = true;
        mCrankRevs = revs;
        mCrankRevsTicks = eventTicks;
        mCrankRevsTicksRolloverMs = rolloverMs;
        mCrankRevsTicksPerSec = eventTicksPerS;
        return this;
    }

    // ------------------------------------------------------------------------

    @Override
    public synchronized String toString() {
        // Only field groups whose has flag is set are listed. A packet with nothing set prints
        // "CPMM_Packet []".
        String rfu = "CPMM_Packet [";

        if (mHasPower)
            rfu += mPowerWatts + "W ";

        if (mHasExtremeAngles)
            rfu += "exAngles=" + mExtremeAngleMinDeg + "-" + mExtremeAngleMaxDeg + " ";

        if (mHasExtremeForceMagnitudes)
            rfu += "exForce=" + mExtremeForceMagnitudeMinN + "-" + mExtremeForceMagnitudeMaxN + " ";

        if (mHasExtremeTorqueMagnitudes)
            rfu += "exTorque=" + mExtremeTorqueMagnitudeMinNm + "-" + mExtremeTorqueMagnitudeMaxNm + " ";

        if (mHasPedalSmoothness) {
            // Prints either the combined value or left-right, following whichever smoothness
            // setter ran last.
            if (mIsPedalSmoothnessCombinedSystem)
                rfu += "smooth=" + mPedalSmoothnessCombined + " ";
            else
                rfu += "smooth=" + mPedalSmoothnessLeft + "-" + mPedalSmoothnessRight + " ";
        }

        // The printed torque value is in 1/32 Nm units. For example, 64 means 2 Nm.
        if (mHasAccumTorque)
            rfu += "torque32=" + mAccumTorque_1_32Nm + "-" + mAccumTorqueSource + " ";

        if (mHasPedalPowerBalance)
            rfu += "bal=" + mPedalPowerBalancePercent + "-" + (mPedalPowerBalanceKnownLeft ? "left" : "unknown") + " ";

        if (mHasTorqueEffectiveness)
            rfu += "torqueEffect=" + mTorqueEffectivenessLeft + "-" + mTorqueEffectivenessRight + " ";

        if (mHasAccumEnergy)
            rfu += "kj=" + mAccumEnergyKj + " ";

        if (mHasWheelRevs)
            rfu += "wheel=" + mWheelRevs + "-" + mWheelRevsTicks + " ";

        if (mHasCrankRevs)
            rfu += "crank=" + mCrankRevs + "-" + mCrankRevsTicks + " ";

        rfu += "]";

        return rfu;
    }

}
