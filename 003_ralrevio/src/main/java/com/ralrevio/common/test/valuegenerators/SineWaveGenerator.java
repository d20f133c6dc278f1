/*
 * Produces a sine wave between minY and maxY that repeats every periodX in x.
 */
package com.ralrevio.common.test.valuegenerators;

public class SineWaveGenerator implements IValueGenerator {

    private final double minY;
    private final double deltaY;
    private final double periodX;

    public SineWaveGenerator(double minY, double maxY, double periodX) {
        this.minY = minY;
        this.deltaY = maxY - minY;
        this.periodX = periodX;
    }

    @Override
    public double get(double x) {
        double angle = 2 * Math.PI * (x / periodX);
        // Centred on the midpoint with an amplitude of half the range; with min 0, max 10 and
        // period 4, x=1 gives 10 and x=3 gives 0.
        return minY + (deltaY / 2) + (Math.sin(angle) * (deltaY / 2));
    }
}
