package com.ralrevio.connector.util;

import androidx.annotation.NonNull;

import com.ralrevio.common.avg.MovAvg;
import com.ralrevio.common.datatypes.TimePeriod;

/// Moving average to determine the drift between time1 and time2.
public class DriftTracker {

    private final long minPeriodMs;

    private final @NonNull MovAvg time1Average;
    private final @NonNull MovAvg time2Average;

    public DriftTracker() {
        this(TimePeriod.fromMin(1.0), TimePeriod.fromMin(10.0));  // 1 min, 10 min
    }

    /// minPeriod is the time1 range needed before a drift factor is calculated, maxPeriod is the
    /// window of the moving averages.
    public DriftTracker(@NonNull TimePeriod minPeriod, @NonNull TimePeriod maxPeriod) {
        this.minPeriodMs = minPeriod.asMs();
        this.time1Average = new MovAvg(maxPeriod);
        this.time2Average = new MovAvg(maxPeriod);
    }

    /// Pass in absolute time1 and time2 values.
    public double add(long time1ms, long time2ms) {
        // Only the sample times feed the tracker; the value is always 0.0.
        time1Average.add(time1ms, 0.0);
        time2Average.add(time2ms, 0.0);
        return getDriftFactor();
    }

    /// Pass in time steps of time1 and time2.
    public double add_Dt(long delta1ms, long delta2ms) {
        time1Average.add_Dt(delta1ms, 0.0);
        time2Average.add_Dt(delta2ms, 0.0);
        return getDriftFactor();
    }

    /// Returns the ratio of the time2 range to the time1 range, or 1.0 until the time1 range
    /// reaches the minimum period.
    private double getDriftFactor() {
        long deltaMs1 = time1Average.timeRangeMs();
        long deltaMs2 = time2Average.timeRangeMs();

        // Below minPeriodMs the factor stays at 1, so a short window never yields a noisy ratio.
        if ((deltaMs1 < minPeriodMs)) {
            // no drift
            return 1;
        } else {
            // E.g. a time1 range of 600000 ms and a time2 range of 600600 ms give 1.001.
            return ((double) deltaMs2) / deltaMs1;
        }
    }

    /// The time span of samples used to calculate the time1 average.
    public long timeRange1Ms() {
        return time1Average.timeRangeMs();
    }

    /// The time span of samples used to calculate the time2 average.
    public long timeRange2Ms() {
        return time2Average.timeRangeMs();
    }

}
