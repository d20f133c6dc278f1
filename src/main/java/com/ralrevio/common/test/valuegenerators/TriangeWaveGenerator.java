/*
 * Produces a triangle wave that rises linearly from minY to maxY over the first half of each
 * period and falls back over the second half.
 */
package com.ralrevio.common.test.valuegenerators;

public class TriangeWaveGenerator implements IValueGenerator {

    private final double minY;
    private final double maxY;
    private final double span;
    private final double periodX;
    private final double halfPeriod;
    
    public TriangeWaveGenerator(double minY, double maxY, double periodX) {
        this.minY = minY;
        this.maxY = maxY;
        this.span = maxY - minY;
        this.periodX = periodX;
        this.halfPeriod = periodX / 2;
    }
    
    public double get(double x) {
        // Example with minY 0, maxY 10, periodX 4: x = 1 gives 5 while rising and x = 3 gives 10 −
        // 5 = 5 while falling. A negative x keeps its sign under %, so x = −1 gives −5.
        final double r = x % this.periodX;
        
        if (r <= halfPeriod) {
            // rising
            final double multiplier = r / halfPeriod;
            return minY + span * multiplier;
        } else {
            // falling
            final double multiplier = (r - halfPeriod) / halfPeriod;
            return maxY - span * multiplier;
        }
    }


}
