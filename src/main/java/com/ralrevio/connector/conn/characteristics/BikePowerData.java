/*
 * Immutable power sample that serves both power data interfaces at once: it keeps watts,
 * accumulated joules and the accumulation period as primitives and wraps them in Power, Work or
 * TimePeriod values on each typed getter call.
 */
package com.ralrevio.connector.conn.characteristics;

import androidx.annotation.NonNull;

import com.ralrevio.common.datatypes.Power;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.datatypes.Work;
import com.ralrevio.connector.capabilities.BikePower;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.GenericPower;

/**
 * Holds power for both BikePower and GenericPower data.
 */
public class BikePowerData extends CapabilityData implements BikePower.Data, GenericPower.Data {
    
    /**
     * Instantaneous power; getPower and getInstantaneousPower both report this same value, one for
     * each interface.
     */
    private final double powerWatts;
    private final double accumWorkJoules;
    /**
     * Accumulation period in milliseconds, returned raw or as a TimePeriod; nothing here checks it
     * against the work value.
     */
    private final long accumPeriodMs;
    
    public BikePowerData(long timeMs, double powerWatts, double accumWorkJoules, long accumPeriodMs) {
        super(timeMs);
        this.powerWatts = powerWatts;
        this.accumWorkJoules = accumWorkJoules;
        this.accumPeriodMs = accumPeriodMs;
    }
    
    @Override
    @NonNull
    public Work getAccumulatedWork() {
        return Work.fromJoules(accumWorkJoules);
    }
    
    @Override
    public double getAccumulatedWorkJoules() {
        return accumWorkJoules;
    }
    
    @Override
    @NonNull
    public TimePeriod getAccumulationPeriod() {
        return TimePeriod.fromMs(accumPeriodMs);
    }
    
    @Override
    public long getAccumulationPeriodMs() {
        return accumPeriodMs;
    }

    @NonNull
    @Override
    public Power getInstantaneousPower() {
        return Power.fromWatts(powerWatts);
    }

    @NonNull
    @Override
    public Power getPower() {
        return Power.fromWatts(powerWatts);
    }

    @Override
    public double getPowerWatts() {
        return powerWatts;
    }

    @Override
    public String toString() {
        // Prints watts, joules, period and the sample's timeMs, in that order.
        return "BikePowerData [" + powerWatts + "W " + accumWorkJoules + "J " + accumPeriodMs + " " + getTimeMs() + "]";
    }
    
}
