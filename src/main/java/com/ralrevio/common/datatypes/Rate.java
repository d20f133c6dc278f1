/*
 * Holds one event rate as events per second and converts it on demand to per-hour, per-minute and
 * per-millisecond values, with static factories for each unit. Equality and hashing use the
 * double's bit pattern, while compare uses Double.compare. Event counts over a period are either
 * the rate times the elapsed seconds or, given a previous rate, the trapezoid average computed by
 * the static helper. Instances are immutable.
 */
package com.ralrevio.common.datatypes;

import androidx.annotation.NonNull;

import java.text.DecimalFormat;

/**
 * Represents an "event rate".
 * <p/>
 * Methods provided to convert rate measurement units, asEventsPerSecond / asEventsPerMinute / asEventsPerMillisecond
 */
public class Rate {

    public final static Rate ZERO = new Rate(0);

    /**
     * DecimalFormat is not thread-safe, so toString locks on this shared instance; the pattern
     * writes 0.5 as ".50".
     */
    private static final DecimalFormat sDecimalFormat = new DecimalFormat("#.00");

    /**
     * The only state; every unit accessor and formatter derives from it.
     */
    private final double eventsPerSecond;

    //------------------------------------------------------------------
    // Constructors
    //------------------------------------------------------------------

    private Rate(double eventsPerSecond) {
        this.eventsPerSecond = eventsPerSecond;
    }

    //------------------------------------------------------------------
    // API
    //------------------------------------------------------------------

    public double asEventsPerHour() {
        return eventsPerSecond * 3600.0;
    }

    public double asEventsPerMillisecond() {
        return eventsPerSecond / 1000.0;
    }

    public double asEventsPerMinute() {
        return eventsPerSecond * 60.0;
    }

    public double asEventsPerSecond() {
        return eventsPerSecond;
    }

    public int compare(@NonNull Rate other) {
        return Double.compare(eventsPerSecond, other.eventsPerSecond);
    }

    public static double eps_to_epm(double eps) {
        return eps * 60; // sec to min
    }

    public static double epm_to_eps(double epm) {
        return epm / 60; // min to sec
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Rate other = (Rate) obj;
        // Bit comparison makes 0.0 and -0.0 unequal and NaN equal to itself, matching hashCode.
        if (Double.doubleToLongBits(eventsPerSecond) != Double.doubleToLongBits(other.eventsPerSecond))
            return false;
        return true;
    }

    public double getEventsOverPeriod(long periodMs) {
        // Fractional seconds are kept, so 1999 ms counts as 1.999 s, as in the other overloads.
        double periodSec = periodMs / 1000.0;
        return asEventsPerSecond() * periodSec;
    }

    public double getEventsOverPeriod(@NonNull Rate previousRate, double periodMs) {
        // This rate is the current one and the argument is the earlier one; swapping them changes
        // nothing, since the average is symmetric.
        return getEventsOverPeriod(asEventsPerSecond(), previousRate.asEventsPerSecond(), periodMs);
    }

    public double getEventsOverPeriod(@NonNull Rate previousRate, @NonNull TimePeriod period) {
        return getEventsOverPeriod(asEventsPerSecond(), previousRate.asEventsPerSecond(), period.asMs());
    }

    public double getEventsOverPeriod(@NonNull TimePeriod period) {
        return asEventsPerSecond() * period.asSeconds();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        long temp;
        temp = Double.doubleToLongBits(eventsPerSecond);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    public boolean isNegative() {
        return eventsPerSecond < 0;
    }

    public boolean isPositive() {
        return eventsPerSecond > 0;
    }

    public boolean isZero() {
        // Exact comparison, so -0.0 counts as zero here although equals tells it apart from 0.0.
        return eventsPerSecond == 0;
    }

    @Override
    public String toString() {
        synchronized (sDecimalFormat) {
            // For example, 1.5 events per second prints "1.50/sec, 90.00/min".
            return sDecimalFormat.format(eventsPerSecond) + "/sec, " + sDecimalFormat.format(asEventsPerMinute()) + "/min";
        }
    }

    //------------------------------------------------------------------
    // Static Methods
    //------------------------------------------------------------------

    public static int compare(@NonNull Rate rate1, @NonNull Rate rate2) {
        return Double.compare(rate1.eventsPerSecond, rate2.eventsPerSecond);
    }

    public static Rate fromEventsPerHour(double eventsPerHour) {
        // For example, 7200 per hour is stored as 2 per second.
        return new Rate(eventsPerHour / 3600.0);
    }

    public static Rate fromEventsPerMillisecond(double eventsPerMillisecond) {
        return new Rate(eventsPerMillisecond * 1000.0);
    }

    public static Rate fromEventsPerMinute(double eventsPerMinute) {
        return new Rate(eventsPerMinute / 60.0);
    }

    public static Rate fromEventsPerSecond(double eventsPerSecond) {
        return new Rate(eventsPerSecond);
    }

    /**
     * Assumes the rate changed linearly over the interval. With now 4, prev 2 and 1000 ms, the
     * previous rate gives 2 events and half of the extra (4-2)*1 adds 1, so the result is 3, the
     * mean rate times one second.
     */
    public static double getEventsOverPeriod(double rateNowEventsPerSec, double ratePrevEventsPerSec, double deltaMs) {
        final double deltaSec = deltaMs / 1000.0;

        double eventsPrevRate = ratePrevEventsPerSec * deltaSec;

        double eventsAdditionalRate = (rateNowEventsPerSec - ratePrevEventsPerSec) * deltaSec;

        return eventsPrevRate + (eventsAdditionalRate / 2);
    }

}
