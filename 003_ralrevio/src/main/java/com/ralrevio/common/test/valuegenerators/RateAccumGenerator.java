/*
 * Integrates a rate from an IValueGenerator over time. Each next(timeMs) samples a new rate and,
 * from the second call on, turns the previous and new rates over the elapsed interval into an
 * event count via Rate.getEventsOverPeriod, adding it to a running total.
 */
package com.ralrevio.common.test.valuegenerators;

import com.ralrevio.common.datatypes.Rate;

public class RateAccumGenerator {
    
    /**
     * Sentinel for "no sample yet"; getRateEps reports 0 until next has run once.
     */
    private static final double UNSETF = -Float.MAX_VALUE;

    private final IValueGenerator rateGenerator;
    
    private double deltaEvents;
    private double totalEvents;
    
    private double rateEps; // Events per second
    private double lastTimeMs;

    public RateAccumGenerator(IValueGenerator rateGenerator) {
        deltaEvents = 0;
        totalEvents = 0;
        rateEps = UNSETF;
        this.rateGenerator = rateGenerator;
    }
    
    public double getDeltaEvents() {
        return deltaEvents;
    }

    public double getRateEps() {
        return (rateEps != UNSETF) ? rateEps : 0.0;
    }
    
    public double getTotalEvents() {
        return totalEvents;
    }
    
    public void next(double timeMs) {
        
        double newRateEps = rateGenerator.get(timeMs);
        
        // On the first call only the rate and time are recorded; deltaEvents stays 0, so the total
        // is unchanged.
        if (rateEps != UNSETF) {
            
            deltaEvents = Rate.getEventsOverPeriod(newRateEps, rateEps, timeMs - lastTimeMs);
        }

        totalEvents += deltaEvents;
        rateEps = newRateEps;
        lastTimeMs = timeMs;
    }
}
