/*
 * Estimates how many events occurred over time by integrating a rate that is sampled at irregular
 * timestamps, treating the rate as changing linearly between samples. The constructor records the
 * first sample; each registerRate call adds the trapezoid area since the previous sample.
 * getAvgRate divides the total by the elapsed time and converts back to the configured unit. reset
 * starts a new window at the last sample, keeping its rate.
 */
package com.ralrevio.connector.conn.characteristics;

import androidx.annotation.NonNull;

public class Integrator {

    public enum RateType {
        PER_MINUTE,
        PER_SECOND
    }

    @NonNull
    private final RateType rateType;

    private double lastEventsPerMs; // The most recently registered rate per millisecond

    private long firstTimeMs; // Start time of the current accumulation

    private double accumulatedEvents;
    private long lastTimeMs;
    /**
     * Counts points in the current window, including the starting one; only toString reports it.
     */
    private long samples;

    private double lastRate;

    public Integrator(@NonNull RateType rateType, double initialRate, long timeMs) {
        this.rateType = rateType;
        this.lastRate = initialRate;
        // Rates are stored per millisecond so that multiplying by elapsed milliseconds gives an
        // event count.
        this.lastEventsPerMs = getEventsPerMs(rateType, initialRate);
        this.firstTimeMs = this.lastTimeMs = timeMs;
        samples = 1;
    }

    private static double getEventsPerMs(@NonNull RateType rateType, double rate) {
        switch (rateType) {
            case PER_MINUTE:
                return rate / 60_000.0;
            case PER_SECOND:
                return rate / 1_000.0;
            default:
                throw new AssertionError("Unexpected enum constant " + rateType);
        }
    }

    public void registerRate(double rate, long timeMs) {
        // Example: from 60 per minute (0.001/ms) to 120 per minute (0.002/ms) over 1000 ms, the
        // rectangle is 1.0 and the triangle 0.5, giving 1.5 events.
        double msSinceLastRecord = timeMs - lastTimeMs;

        double eventsPerMs = getEventsPerMs(rateType, rate);   // Event rate per ms

        double events0 = lastEventsPerMs * msSinceLastRecord;  // Area of rectangle
        double events1 = ((eventsPerMs - lastEventsPerMs) * msSinceLastRecord) * 0.5; // Area of triangle

        double eventsSinceLastSample = events0 + events1;

        accumulatedEvents += eventsSinceLastSample;
        lastEventsPerMs = eventsPerMs;
        ++samples;
        lastRate = rate;
        lastTimeMs = timeMs;
    }

    public long getAccumulationTimeMs() {
        return lastTimeMs - firstTimeMs;
    }

    public double getAccumulatedEvents() {
        return accumulatedEvents;
    }

    public double getAvgRate() {
        // With nothing accumulated, as right after construction or reset, the last rate is
        // returned rather than dividing zero by the window length.
        if (accumulatedEvents == 0) {
            return lastRate;
        }
        double avgEventsPerMs = accumulatedEvents / (lastTimeMs - firstTimeMs);

        switch (rateType) {
            case PER_MINUTE:
                return avgEventsPerMs * 1_000 * 60;
            case PER_SECOND:
                return avgEventsPerMs * 1_000;
            default:
                throw new AssertionError("Unexpected enum constant " + rateType);
        }
    }

    @NonNull
    public RateType getRateType() {
        return rateType;
    }

    public double getLastRate() {
        return lastRate;
    }

    public void reset() {
        // The new window begins at the last sample with its rate, so the next registerRate
        // integrates from there.
        firstTimeMs = lastTimeMs;
        lastEventsPerMs = getEventsPerMs(rateType, lastRate);
        accumulatedEvents = 0;
        samples = 1;
    }

    @Override
    @NonNull
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Integrator [").append(rateType);
        sb.append(" lastEventsPerMs=").append(lastEventsPerMs);
        sb.append(" accumEvents=").append(accumulatedEvents).append(" ");
        sb.append("samples=").append(samples);
        sb.append(" lastTimeMs=").append(lastTimeMs);
        sb.append(" firstTimeMs=").append(firstTimeMs);
        sb.append(" lastRate=").append(lastRate).append(" ");
        sb.append("avgRate=").append(getAvgRate());
        sb.append("]");
        return sb.toString();
    }
}
