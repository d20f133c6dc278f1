/*
 * Tracks the timed value with the smallest value seen, keeping that value's timestamp.
 */
package com.ralrevio.common.avg;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.Timed;

public class Min {

    private Timed<Double> min = null;

    public boolean add(Timed<Double> value) {
        // The first value is always taken. Later ones replace it only when strictly smaller, so a
        // tie keeps the earlier entry and returns false. Time order is not checked.
        boolean rv = true;

        if (min != null) {
            if (value.getValue() < min.getValue()) {
                min = value;
            } else {
                rv = false;
            }
        } else {
            min = value;
        }

        return rv;
    }

    public boolean add(TimeInstant time, double value) {
        return add(new Timed<Double>(time, value));
    }

    public Timed<Double> getMin() {
        return min;
    }

    public double getMin(double def) {
        return (min != null) ? min.getValue() : def;
    }
}
