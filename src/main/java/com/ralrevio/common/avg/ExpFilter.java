/*
 * Exponentially smooths a series of timed values. It keeps the latest raw value, the current
 * smoothed value and the one before it for the delta helpers of Filter, until reset clears them.
 */
package com.ralrevio.common.avg;

import com.ralrevio.common.datatypes.Timed;

public class ExpFilter extends Filter {

    private final double factor;

    private int count;

    private Timed<Double> lastValue;

    private Timed<Double> smooth;

    private Timed<Double> prevSmooth;

    public ExpFilter(double factor) {
        count = 0;

        // The factor must lie in (0, 1]. A factor of 1 makes each smoothed value equal its input.
        if (factor <= 0)
            throw new AssertionError("Invalid factor " + factor);
        if (factor > 1)
            throw new AssertionError("Invalid factor " + factor);

        this.factor = factor;
    }

    @Override
    public Timed<Double> add(Timed<Double> value) {
        // Values whose time is not later than the last accepted one are skipped. In that case the
        // current smoothed value is returned unchanged, and it is null before any input.
        if ((lastValue == null) || (value.getTime().compareTo(lastValue.getTime()) > 0)) {
            double v = value.getValue();
            // The first value seeds the filter, so its smoothed value equals the value itself.
            double s = (smooth != null) ? smooth.getValue() : v;

            // smooth = s*(1 - factor) + v*factor. With factor 0.25, s = 10 and v = 14, this gives
            // 10 - 2.5 + 3.5 = 11.
            double smooth = s - (s * factor) + (v * factor);

            prevSmooth = this.smooth;
            this.smooth = new Timed<Double>(value.getTime(), smooth);
            this.lastValue = value;

            count++;
        }

        return smooth;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Timed<Double> getLastValue() {
        return lastValue;
    }

    @Override
    public Timed<Double> getPrevSmooth() {
        return prevSmooth;
    }

    @Override
    public Timed<Double> getSmooth() {
        return smooth;
    }

    @Override
    public void reset() {
        count = 0;

        lastValue = null;
        smooth = null;
        prevSmooth = null;
    }

    public static ExpFilter createStd() {
        return new ExpFilter(0.25d);
    }
}
