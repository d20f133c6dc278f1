/*
 * Applies the same exponential smoothing as ExpFilter to bare doubles and accepts every value with
 * no time ordering. It keeps the latest input, the smoothed value and the previous smoothed value
 * until reset.
 */
package com.ralrevio.common.avg;

public class ExpFilterSimple {

    private final double factor;

    private int count;

    private Double lastValue;

    private Double smooth;

    private Double prevSmooth;

    public ExpFilterSimple(double factor) {
        count = 0;

        if (factor <= 0)
            throw new AssertionError("Invalid factor " + factor);
        if (factor > 1)
            throw new AssertionError("Invalid factor " + factor);

        this.factor = factor;
    }

    public double add(double value) {
        double v = value;
        // With no smoothed value yet, the input seeds it, so the first result equals the first
        // input.
        double s = (smooth != null) ? smooth.doubleValue() : v;

        // For example, with factor 0.25, a previous smoothed value of 8 and an input of 4: 8 - 2 +
        // 1 = 7.
        double smooth = s - (s * factor) + (v * factor);

        prevSmooth = this.smooth;
        this.smooth = smooth;
        this.lastValue = value;

        // count grows with every call, since no value is ever rejected.
        count++;

        return smooth;
    }

    public int getCount() {
        return count;
    }

    public Double getLastValue() {
        return lastValue;
    }

    public Double getPrevSmooth() {
        return prevSmooth;
    }

    public Double getSmooth() {
        return smooth;
    }

    public void reset() {
        count = 0;

        lastValue = null;
        smooth = null;
        prevSmooth = null;
    }

    public static ExpFilterSimple createStd() {
        return new ExpFilterSimple(0.25d);
    }
}
