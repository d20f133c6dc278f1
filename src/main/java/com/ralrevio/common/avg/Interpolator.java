package com.ralrevio.common.avg;

import androidx.annotation.NonNull;

import com.ralrevio.common.util.NumberUtils;

/**
 * Periodic interpolator.
 */
public abstract class Interpolator {

    /**
     * These sentinels mark "no value yet". A real raw value of -Double.MAX_VALUE would be taken as
     * unset by the relative add methods.
     */
    private static final double UNSETD = -Double.MAX_VALUE;
    private static final long UNSETL = Long.MIN_VALUE;

    private static class MustLock {
        // Time of last added raw value
        long lastRawTime = UNSETL;

        // Value of last added raw value
        double lastRawValue = UNSETD;

        // Time of last added interpolated value
        long lastIntTime = UNSETL;

        // Value of last added interpolated value
        double lastIntValue = UNSETD;
    }

    private final int period;

    @NonNull private final MustLock ML = new MustLock();

    private final long maxInterpolationPeriodMs;

    public Interpolator(int period, long maxInterpolationPeriodMs) {
        this.period = period;
        this.maxInterpolationPeriodMs = maxInterpolationPeriodMs;
    }

    public Interpolator(int period, long time, double value, long maxInterpolationPeriodMs) {
        this.period = period;
        this.maxInterpolationPeriodMs = maxInterpolationPeriodMs;
        add(time, value);
    }

    /**
     * Add the raw value.
     * Using the new Add call will trigger onInterpolatedValue() for each interpolated point.
     * If this is more than maxInterpolationPeriodMs from last data add no interpolation.
     * @param time in ms
     * @param value of raw data
     * @return the number of interpolated values produced
     */
    public int add(long time, double value) {
        synchronized (ML) {
            // On the first value, or when the gap reaches maxInterpolationPeriodMs, the series
            // restarts: one point is emitted with delta 0 and nothing is interpolated across the
            // gap.
            if (ML.lastRawTime == UNSETL || time - ML.lastRawTime >= maxInterpolationPeriodMs) {
                ML.lastIntTime = NumberUtils.roundDownTo(time, period);
                ML.lastIntValue = value;
                // The raw time is set to the emitted point's time, so the next segment
                // interpolates from that point rather than from the actual raw time.
                ML.lastRawTime = ML.lastIntTime;
                ML.lastRawValue = value;
                onInterpolatedValue(ML.lastIntTime, value, 0);
                return 1;
            }

            long t0 = ML.lastIntTime; // last interpolated time
            long tr = ML.lastRawTime; // last raw time
            double vr = ML.lastRawValue; // last raw value
            long t1 = time; // new raw time
            double v1 = value; // new raw value
            int added = 0;

            // Write interpolated values
            for (long t = t0+period; t<=t1; t+=period) {
                // Linear between the last raw point and the new one. For example, raw (1000, 10)
                // and (3000, 30) with t = 2000 give perc 0.5 and v 20.
                double perc = ((double)(t - tr)) / ((double)(t1 - tr));
                double v = vr + perc * (v1-vr);
                // The delta is measured against the previously emitted point, not the raw value.
                onInterpolatedValue(t, v, v-ML.lastIntValue);
                ML.lastIntTime = t;
                ML.lastIntValue = v;
                added++;
            }

            // Update last raw values
            ML.lastRawTime = time;
            ML.lastRawValue = value;
            return added;
        }
    }

    /**
     * Adds a value relative to the last raw time and value.
     * @param deltaTime ms
     */
    public void add_Dt_Dy(long deltaTime, double deltaValue) {
        synchronized (ML) {
            // Before any raw value exists, the deltas are used as absolute time and value.
            long time = (ML.lastRawTime!=UNSETL) ? ML.lastRawTime + deltaTime : deltaTime;
            double value = (ML.lastRawValue != Interpolator.UNSETD) ? ML.lastRawValue + deltaValue : deltaValue;
            add(time, value);
        }
    }

    /**
     * Adds a value at the given time, relative to the last raw value.
     */
    public void add_Dy(long time, double deltaValue) {
        synchronized (ML) {
            double value = (ML.lastRawValue != Interpolator.UNSETD) ? ML.lastRawValue + deltaValue : deltaValue;
            add(time, value);
        }
    }

    /**
     * Adds a entry at the specific time but uses the last value.
     */
    public void fastForward(long time) {
        synchronized (ML) {
            add(time, ML.lastRawValue);
        }
    }

    /**
     * Only the raw time is cleared, so the next add() restarts the series instead of interpolating
     * across the gap.
     */
    public void muteNextInterpolationPeriod() {
        synchronized (ML) {
            ML.lastRawTime = UNSETL;
        }
    }

    /**
     * Most recent raw time
     */
    public long getRawTime() {
        synchronized (ML) {
            return ML.lastRawTime;
        }
    }

    /**
     * Most recent raw value
     */
    public double getRawValue() {
        synchronized (ML) {
            return ML.lastRawValue;
        }
    }

    public boolean isInitialised() {
        synchronized (ML) {
            return ML.lastRawTime != UNSETL;
        }
    }

    /**
     * Called while ML is held, on the thread that called add().
     */
    protected abstract void onInterpolatedValue(long t, double interpolatedValue, double deltaValue);

    public void reset() {
        synchronized (ML) {
            ML.lastRawTime = UNSETL;
            ML.lastRawValue = UNSETD;
            ML.lastIntTime = UNSETL;
            ML.lastIntValue = UNSETD;
        }
    }

}
