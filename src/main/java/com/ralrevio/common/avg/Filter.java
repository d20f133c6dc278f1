package com.ralrevio.common.avg;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.datatypes.Timed;

/**
 * Base for smoothing filters. Subclasses supply add, reset and the raw and smoothed values. The
 * delta helpers here build on those.
 */
public abstract class Filter {

    /**
     * @return smoothed value
     */
    public abstract Timed<Double> add(Timed<Double> dataPoint);

    /**
     * convenience method for adding a data point from primitive values to the filter
     */
    public final Timed<Double> add(TimeInstant time, double data) {
        return add(new Timed<Double>(time, data));
    }

    public abstract int getCount();

    /**
     * Raw minus smoothed for the newest sample. Returns null until something has been added.
     */
    public final Double getLastDelta() {
        Timed<Double> smooth = getSmooth();
        Timed<Double> lastValue = getLastValue();
        if ((smooth == null) || (lastValue == null))
            return null;

        return lastValue.getValue() - smooth.getValue();
    }

    public abstract Timed<Double> getLastValue();

    /**
     * @return the previous smoothed value in the filter. if getCount() == 0, returns null.
     */
    public abstract Timed<Double> getPrevSmooth();

    /**
     * @return the current smoothed value in the filter, if getCount() == 0, returns null. If getCount() == 1 returns the
     *         expected initial condition.
     */
    public abstract Timed<Double> getSmooth();

    public final double getSmooth(double defaultValue) {
        Timed<Double> smooth = getSmooth();
        return (smooth != null) ? smooth.getValue() : defaultValue;
    }

    /**
     * Change in the smoothed output between the last two adds. It needs at least two accepted
     * values, otherwise it returns null.
     */
    public final Double getSmoothDelta() {
        Timed<Double> smooth = getSmooth();
        Timed<Double> prevSmooth = getPrevSmooth();

        if ((smooth == null) || (prevSmooth == null))
            return null;

        return smooth.getValue() - prevSmooth.getValue();
    }

    /**
     * Time between the two most recent smoothed outputs. Returns null until two values have been
     * accepted.
     */
    public final TimePeriod getTimeDelta() {
        Timed<Double> smooth = getSmooth();
        Timed<Double> prevSmooth = getPrevSmooth();

        if ((smooth == null) || (prevSmooth == null))
            return null;

        return TimePeriod.between(smooth.getTime(), prevSmooth.getTime());
    }

    /**
     * returns the delta between the next value if it were to be added to the filter and the last smoothed value, does
     * not add the value to the filter, just a "peek"
     */
    public Double peekDelta(double data) {
        Timed<Double> smooth = getSmooth();
        return (smooth != null) ? data - smooth.getValue() : null;
    }

    /**
     * returns the absolute value of the delta between the next value if it were to be added to the filter and the last
     * smoothed value, does not add the value to the filter, just a "peek"
     */
    public Double peekDeltaAbs(double data) {
        Double delta = peekDelta(data);
        return (delta != null) ? Math.abs(delta) : null;
    }

    public abstract void reset();
}
