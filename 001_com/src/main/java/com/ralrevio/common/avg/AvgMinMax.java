/*
 * Feeds each timed value to an average, a maximum and a minimum tracker at once and exposes their
 * results. The count and the last value come from the average alone.
 */
package com.ralrevio.common.avg;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.Timed;

public class AvgMinMax {

    private final Avg avg = new Avg();
    private final Max max = new Max();
    private final Min min = new Min();

    public boolean add(Timed<Double> value) {
        // The non-short-circuit | runs all three adds. The result is true if any tracker accepted
        // the value. Avg skips values that are not later than its last one, but Max and Min do not
        // check time.
        return false | avg.add(value) | max.add(value) | min.add(value);
    }

    public boolean add(TimeInstant time, double value) {
        return add(new Timed<Double>(time, value));
    }

    public Timed<Double> getAvg() {
        return avg.getAvg();
    }

    public double getAvg(double def) {
        return avg.getAvg(def);
    }

    public long getCount() {
        return avg.getCount();
    }

    public Timed<Double> getLastValue() {
        return avg.getLastValue();
    }

    public Timed<Double> getMax() {
        return max.getMax();
    }

    public double getMax(double def) {
        return max.getMax(def);
    }

    public Timed<Double> getMin() {
        return min.getMin();
    }

    public double getMin(double def) {
        return min.getMin(def);
    }
}
