package com.ralrevio.connector.capabilities;

import androidx.annotation.NonNull;

import com.ralrevio.common.datatypes.TimeInstant;

import java.text.DecimalFormat;

/**
 * Base implementation of {@link Capability.Data}.
 */
public class CapabilityData implements Capability.Data {
    /**
     * Shared by subclasses to print values with two decimal places, e.g. 3.14159 becomes "3.14".
     */
    @NonNull
    protected static final DecimalFormat sDecimalFormat = new DecimalFormat("#.00");

    private final long timeMs;
    private TimeInstant time;

    public CapabilityData(long timeMs) {
        this.timeMs = timeMs;
    }

    /**
     * The time this data was generated.
     * In most cases it is the time the data was acquired from the accompanying sensor.
     *
     * @return The time this data was generated.
     */
    @Deprecated
    @NonNull
    @Override
    public TimeInstant getTime() {
        // While time is null, each call builds a new TimeInstant from timeMs.
        if (time == null) {
            return TimeInstant.fromMs(timeMs);
        } else {
            return time;
        }
    }

    /**
     * Returns the constructor value unchanged.
     */
    @Override
    public long getTimeMs() {
        return timeMs;
    }
}
