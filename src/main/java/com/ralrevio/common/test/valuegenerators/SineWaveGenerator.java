/*
 * Produces a sine wave between minY and maxY with period periodX, starting at the midpoint when x
 * = 0.
 */
package com.ralrevio.common.test.valuegenerators;

public class SineWaveGenerator implements IValueGenerator {

    private final double minY;
    private final double amplitude;
    private final double periodX;
    
    public SineWaveGenerator(double minY, double maxY, double periodX) {
        this.minY = minY;
        this.amplitude = maxY - minY;
        this.periodX = periodX;
    }
    
    public double get(double x) {
        final double r = x / this.periodX * 2.0 * Math.PI;
        // Example with minY 0, maxY 10, periodX 4: get(1) = 0 + 5 + sin(π/2)·5 = 10.
        return minY + amplitude/2 + Math.sin(r) * (amplitude/2);
    }


}
