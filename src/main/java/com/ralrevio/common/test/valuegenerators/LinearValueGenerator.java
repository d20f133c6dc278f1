/*
 * Linear interpolation between (x0,y0) and (x1,y1), clamped to y0 at or below x0 and to y1 at or
 * above x1.
 */
package com.ralrevio.common.test.valuegenerators;

public class LinearValueGenerator implements IValueGenerator {

    private final double x0;
    private final double y0;
    private final double x1;
    private final double y1;
    private final double dydx;

    public LinearValueGenerator(double x0, double y0, double x1, double y1) {
        this.x0 = x0;
        this.y0 = y0;
        this.x1 = x1;
        this.y1 = y1;
        // Slope is precomputed; (0,0) to (10,20) gives 2, so get(4) returns 8. If x0 equals x1,
        // every x satisfies one of the two clamps, so the undefined slope is never used.
        this.dydx = (y1 - y0) / (x1 - x0);
    }

    @Override
    public double get(double x) {
        if (x <= x0) {
            return y0;
        } else if (x >= x1) {
            return y1;
        } else {
            double dx = x - x0;
            return y0 + (dydx * dx);
        }
    }
}
