/*
 * Defines a read-only view of one FIT record. It holds a timestamp plus optional samples of
 * position, altitude, speed, distance, heart rate, cadence, power and pedalling metrics,
 * temperature, hemoglobin values, running metrics and battery charge. Each optional value is boxed
 * so that a missing one comes back as null, and callers must check for null before unboxing.
 */
package com.ralrevio.crux.fit;

import androidx.annotation.Nullable;

/**
 * The values of one FIT record message; each getter returns null when the record has no such value.
 */
public interface CruxRecordMesg {

    @Nullable
    Float getAltitude();

    @Nullable
    Float getBatterySoc();

    @Nullable
    Short getCadence();

    @Nullable
    Float getCombinedPedalSmoothness();

    @Nullable
    Float getDistance();

    @Nullable
    Short getGpsAccuracy();

    @Nullable
    Float getGrade();

    @Nullable
    Short getHeartRate();

    @Nullable
    Float getLeftPedalSmoothness();

    @Nullable
    Short getLeftRightBalance();

    @Nullable
    Float getLeftTorqueEffectiveness();

    /**
     * @return the latitude in semicircles
     */
    @Nullable
    Integer getPositionLat();

    /**
     * @return the longitude in semicircles
     */
    @Nullable
    Integer getPositionLong();

    @Nullable
    Integer getPower();

    @Nullable
    Float getRightPedalSmoothness();

    @Nullable
    Float getRightTorqueEffectiveness();

    @Nullable
    Float getSaturatedHemoglobinPercent();

    @Nullable
    Float getSpeed();

    @Nullable
    Float getStanceTime();

    /**
     * Byte is signed, so a value runs from -128 to 127.
     */
    @Nullable
    Byte getTemperature();

    /**
     * This is the only primitive getter, so a record can never lack a time.
     */
    long getTimeMs();

    @Nullable
    Float getTotalHemoglobinConc();

    @Nullable
    Float getVerticalOscillation();
}
