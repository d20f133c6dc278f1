/*
 * Holds one record message built by the parser: a timestamp and an active flag fixed at
 * construction, plus an optional latitude and longitude in semicircles set afterwards. Every other
 * getter of the interface returns null, so consumers of this class only ever see time, position
 * and activity. A position that was never set stays null, and the parser then skips its location
 * callback.
 */
package com.ralrevio.crux.fit;

import androidx.annotation.Nullable;

/**
 * Used to communicate CruxRecordMesg to subscribers.
 */
public class CruxRecordMesgImplem implements CruxRecordMesg {

    /**
     * Time in milliseconds; the parser compares it to decide whether an incoming value belongs to
     * this record.
     */
    private final long mTimeMs;
    /**
     * True when the record was built from message number 20.
     */
    private final boolean mIsActive;

    /**
     * Boxed so that null means the field was never set; the int setters box their value.
     */
    private Integer mPositionLat;
    private Integer mPositionLon;

    public CruxRecordMesgImplem(long timeMs, boolean isActive) {
        mTimeMs = timeMs;
        mIsActive = isActive;
    }

    //
    // CruxRecordMesg
    //

    @Override
    @Nullable
    public Float getAltitude() {
        // Fields this class does not fill all return null.
        return null;
    }

    @Override
    @Nullable
    public Float getBatterySoc() {
        return null;
    }

    @Override
    @Nullable
    public Short getCadence() {
        return null;
    }

    @Override
    @Nullable
    public Float getCombinedPedalSmoothness() {
        return null;
    }

    @Override
    @Nullable
    public Float getDistance() {
        return null;
    }

    @Override
    @Nullable
    public Short getGpsAccuracy() {
        return null;
    }

    @Override
    @Nullable
    public Float getGrade() {
        return null;
    }

    @Override
    @Nullable
    public Short getHeartRate() {
        return null;
    }

    @Override
    @Nullable
    public Float getLeftPedalSmoothness() {
        return null;
    }

    @Override
    @Nullable
    public Short getLeftRightBalance() {
        return null;
    }

    @Override
    @Nullable
    public Float getLeftTorqueEffectiveness() {
        return null;
    }

    @Override
    @Nullable
    public Integer getPositionLat() {
        return mPositionLat;
    }

    public void setPositionLat(int positionLat) {
        mPositionLat = positionLat;
    }

    @Override
    @Nullable
    public Integer getPositionLong() {
        return mPositionLon;
    }
    public void setPositionLong(int positionLon) {
        mPositionLon = positionLon;
    }

    @Override
    @Nullable
    public Integer getPower() {
        return null;
    }

    @Override
    @Nullable
    public Float getRightPedalSmoothness() {
        return null;
    }

    @Override
    @Nullable
    public Float getRightTorqueEffectiveness() {
        return null;
    }

    @Override
    @Nullable
    public Float getSaturatedHemoglobinPercent() {
        return null;
    }

    @Override
    @Nullable
    public Float getSpeed() {
        return null;
    }

    @Override
    @Nullable
    public Float getStanceTime() {
        return null;
    }

    @Override
    @Nullable
    public Byte getTemperature() {
        return null;
    }

    @Override
    public long getTimeMs() {
        return mTimeMs;
    }

    @Override
    @Nullable
    public Float getTotalHemoglobinConc() {
        return null;
    }

    @Override
    @Nullable
    public Float getVerticalOscillation() {
        return null;
    }

    //
    // CruxRecordMesgImplem
    //

    public boolean isActive() {
        return mIsActive;
    }

    @Override
    public String toString() {
        // The active flag is not included in this text.
        return "CruxRecordMesgImplem [mTimeMs=" + mTimeMs + " lat=" + mPositionLat + " lon=" + mPositionLon + ']';
    }
}
