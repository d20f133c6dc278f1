/*
 * Tracks the timed value with the largest value seen, keeping that value's timestamp.
 */
package com.ralrevio.common.avg;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.Timed;

public class Max {

    private Timed<Double> max = null;

    public boolean add(Timed<Double> value) {
        // The first value is always taken. Later ones replace it only when strictly greater, so a
        // tie keeps the earlier entry and returns false. Time order is not checked.
        boolean rv = true;

        if (max != null) {
            if (value.getValue() > max.getValue()) {
                max = value;
            } else {
                rv = false;
            }
        } else {
            max = value;
        }

        return rv;
    }

    public boolean add(TimeInstant time, double value) {
        return add(new Timed<Double>(time, value));
    }

    public Timed<Double> getMax() {
        return max;
    }

    public double getMax(double def) {
        return (max != null) ? max.getValue() : def;
    }
}
