/*
 * Produces a triangle wave that rises linearly from minY to maxY over the first half of periodX
 * and falls back to minY over the second half.
 */
package com.ralrevio.common.test.valuegenerators;

public class TriangeWaveGenerator implements IValueGenerator {
    
    private final double minY;
    private final double maxY;
    private final double deltaY;
    private final double periodX;
    private final double midX;

    public TriangeWaveGenerator(double minY, double maxY, double periodX) {
        this.minY = minY;
        this.maxY = maxY;
        this.deltaY = maxY - minY;
        this.periodX = periodX;
        this.midX = periodX / 2;
    }

    @Override
    public double get(double x) {
        // Folds x into one period: with min 0, max 10 and period 4, x=5 becomes 1 and gives 2.5,
        // and x=7 becomes 3 and gives 5 on the way down.
        x = x % periodX;
        if (x <= midX) {
            double perc = x / midX;
            return minY + (deltaY * perc); 
        } else {
            double perc = (x - midX) / midX;
            return maxY - (deltaY * perc); 
        }
    }
}
