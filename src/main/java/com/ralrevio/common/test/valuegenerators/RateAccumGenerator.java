/*
 * Turns a rate generator into running event counts. Each next call samples the rate at the given
 * time, derives the events since the previous sample from the old and new rates, and adds them to
 * the total.
 */
package com.ralrevio.common.test.valuegenerators;

import com.ralrevio.common.datatypes.Rate;

public class RateAccumGenerator {

    private final IValueGenerator rateGenerator;
    private double deltaEvents = 0;
    private double totalEvents = 0;
    /**
     * -Float.MAX_VALUE marks "no sample yet", so the first next call records a value but adds no
     * events.
     */
    private double lastValue = -Float.MAX_VALUE;
    private double lastTimeMs;

    public RateAccumGenerator(IValueGenerator rateGenerator) {
        this.rateGenerator = rateGenerator;
    }
    
    public double getDeltaEvents() {
        return deltaEvents;
    }
    
    public double getRateEps() {
        return (lastValue != -Float.MAX_VALUE) ? lastValue : 0;
    }
    
    public double getTotalEvents() {
        return totalEvents;
    }
    
    public void next(double timeMs) {
        final double newValue = rateGenerator.get(timeMs);
        
        if (lastValue != -Float.MAX_VALUE)
            deltaEvents = Rate.getEventsOverPeriod(newValue, lastValue, timeMs - lastTimeMs);
        
        totalEvents += deltaEvents;
                        
        lastValue = newValue;
        lastTimeMs = timeMs;
    }
}
