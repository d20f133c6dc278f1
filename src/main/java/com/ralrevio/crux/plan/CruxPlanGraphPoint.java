/*
 * Holds one immutable pair of doubles from a plan's exploded graph and prints it for logging.
 */
package com.ralrevio.crux.plan;

/**
 * One point of a plan's exploded graph, as the native exploder reports it: two values, in the
 * order it gives them.
 */
public class CruxPlanGraphPoint {

    /**
     * Both fields are final and set only in the constructor, so a point never changes after it is
     * created.
     */
    private final double mX;
    private final double mY;

    public CruxPlanGraphPoint(double x, double y) {
        mX = x;
        mY = y;
    }

    public double getX() {
        return mX;
    }

    public double getY() {
        return mY;
    }

    @Override
    public String toString() {
        return "CruxPlanGraphPoint [" + mX + ", " + mY + ']';
    }
}
