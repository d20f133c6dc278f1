/*
 * Keeps a running exponential average: each new value weighs factor, and the prior average weighs
 * the rest.
 */
package com.ralrevio.common.avg;

/**
 * Exponential average.
 */
public class Exp {
    private int count = 0;

    private final double factor;

    private double average = Double.MAX_VALUE;

    public Exp(double factor) {
        this.factor = factor;
    }

    public double add(double value) {

        // MAX_VALUE means there is no average yet, so the first value seeds it; with factor 0.25,
        // adding 8 then 4 yields 8 then 7.
        double last = (average != Double.MAX_VALUE) ? average : value;

        average = last - (last * factor) + (value * factor);

        ++count;

        return average;
    }

    public int getCount() {
        return count;
    }

    public static Exp createStd() {
        return new Exp(0.25);
    }

    public double get() {
        return average;
    }

    public boolean has() {
        return count > 0;
    }

}
