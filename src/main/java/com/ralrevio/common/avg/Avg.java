package com.ralrevio.common.avg;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.Timed;

/**
 * Keeps track of the average, maintains an internal counter.
 * Employs lazy evaluation. (ie time complexity O(1) instead of O(n)).
 */
public class Avg {

    /**
     * Running sum and count. The mean is derived only when getAvg asks for it.
     */
    private double sum = 0d;
    private long count = 0;
    private Timed<Double> cachedAvg;
    private Timed<Double> lastValue;

    /**
     * Add a value to the Avg.
     * Assumes that the new value is the most recent value received (ie value.time.compareTo(lastValue.time) > 0)
     * <p>
     * Only accepts the new value if it is later than the {@link #lastValue}.
     */
    public boolean add(Timed<Double> value) {
        boolean rv = false;

        // Values must be strictly later than the last accepted one. Equal or earlier timestamps
        // are dropped and add returns false.
        if ((lastValue == null) || (value.getTime().compareTo(lastValue.getTime()) > 0)) {
            rv = true;
            sum += value.getValue();
            count++;
            lastValue = value;

            cachedAvg = null; // Recalculate cached avg
        }

        return rv;
    }

    public boolean add(TimeInstant time, double value) {
        return add(new Timed<Double>(time, value));
    }

    public Timed<Double> getAvg() {
        if ((cachedAvg == null) && (count > 0)) {
            // For example, values 2, 4 and 6 give sum 12 and count 3, so the average is 4. It is
            // stamped with the time of the newest value.
            double avg = sum / (double) count;
            cachedAvg = new Timed<Double>(getLastValue().getTime(), avg);
        }

        return cachedAvg;
    }

    public double getAvg(double def) {
        Timed<Double> avg = getAvg();
        return (avg != null) ? avg.getValue() : def;
    }

    public long getCount() {
        return count;
    }

    public Timed<Double> getLastValue() {
        return lastValue;
    }

}
