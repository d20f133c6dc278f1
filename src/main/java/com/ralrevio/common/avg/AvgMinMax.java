package com.ralrevio.common.avg;

import androidx.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.track.CruxAvgType;

/**
 * Helper class to calculate simple accumulation functions on a curve
 */
public class AvgMinMax {

    /**
     * Double.MAX_VALUE is the "unset" marker, so a real coordinate equal to it is treated as
     * unset. Getters without a default return this value until the first add().
     */
    public static final double NOTSET = Double.MAX_VALUE;

    // Y value at left most X, used to calc delta of curve
    private double leftx = NOTSET, lefty = NOTSET;

    // Y value at right most X, used to calc delta of curve
    private double rightx = NOTSET, righty = NOTSET;

    // X and Y of the lowest Y, used to find min Y
    private double bottomx = NOTSET, bottomy=NOTSET;

    // X and Y of the highest Y, used to find max Y
    private double topx = NOTSET, topy = NOTSET;

    // First/last entries
    private double lastx=NOTSET, lasty=NOTSET, firstx=NOTSET, firsty=NOTSET;

    // Used to calc avg Y value
    private double sumy = 0; private long count = 0;

    public AvgMinMax() {}

    /**
     * Convenience ctor, same as calling add(x, y)
     */
    public AvgMinMax(double x, double y) {
        add(x,y);
    }

    /**
     * The accumulation of the y axis.
     * i.e. delta y between 'left' and 'right'.
     * @return right - left
     */
    public double accum() {
        // Before any add() both sides are NOTSET, so this returns 0. Check count() to tell "no
        // data" from "no change".
        return righty - lefty;
    }

    /**
     * The accumulation of the y axis per second, assuming the x axis is in milliseconds.
     * @return (right - left) / (deltaX / 1000), or 0 if deltaX is not positive
     */
    public double accumAvg() {
        // X is taken as milliseconds. For example, y 200 at x 0 and y 500 at x 10000 give 300 / 10
        // s = 30 per second.
        double deltaSec = deltaX()/1000.;
        if (deltaSec>0) {
            double accum = righty - lefty;
            return accum/deltaSec;
        } else {
            return 0;
        }
    }

    /**
     * Add an entry.
     * @return itself
     */
    @NonNull
    public AvgMinMax add(double x, double y) {
        // Strict < keeps the earlier entry when X ties on the left. The >= below lets the latest
        // entry win when X ties on the right.
        if (leftx==NOTSET || x<leftx) {lefty=y; leftx=x;}

        if (rightx==NOTSET || x>=rightx) {righty=y; rightx=x;}

        // Strict comparisons keep the first entry that reached the min or max.
        if (bottomy==NOTSET || y<bottomy) {bottomy=y; bottomx=x;}

        if (topy==NOTSET || y >topy) {topy=y; topx=x;}

        if (firsty==NOTSET)  {firsty=y; firstx=x;}
        lasty=y; lastx=x;

        sumy+=y; count++;

        return this;
    }

    /**
     * Adds an entry relative to the last entry, which then becomes the 'last' entry.
     * @return itself
     */
    @NonNull
    public final AvgMinMax add_Dx_Dy(double dx, double dy) {
        // Without a prior add(), this logs and seeds (0,0), so the delta is applied from the
        // origin and count becomes 2.
        if (lastx==NOTSET || lasty==NOTSET) {Logger.assert_("add_Dx_Dy() requires an initialisation call to add()"); add(0,0);}
        return add(lastx+dx, lasty+dy);
    }

    /**
     * Adds an entry relative to the last entry's X, using the newly supplied Y value.
     * @return itself
     */
    @NonNull
    public final AvgMinMax add_Dx_Y(double dx, double y) {
        // The seed (0,y) is added, then (dx,y), so two entries are recorded.
        if (lastx==NOTSET) {Logger.assert_("add_Dx_Y() requires an initialisation call to add()"); add(0,y);}
        return add(lastx+dx, y);
    }

    /**
     * Adds an entry relative to the last entry's Y, using the newly supplied X value.
     * @return itself
     */
    @NonNull
    public final AvgMinMax add_X_Dy(double x, double dy) {
        // The seed (x,0) is added, then (x,dy), so two entries are recorded at the same X.
        if (lasty==NOTSET) {Logger.assert_("add_X_Dy() requires an initialisation call to add()"); add(x,0);}
        return add(x, lasty+dy);
    }

    /**
     * Returns the average of all the added values, or NOTSET if none have been added.
     */
    public double avg() {
        if (count>0) return sumy / count;
        return NOTSET;
    }

    /**
     * Returns the avg or default if no entries have been added.
     */
    public double avg(double def) {
        if (count>0) return sumy / count;
        else return def;
    }

    public double bottomx() {return bottomx;}
    public double bottomy() {return bottomy;}
    public double bottomy(double def) {
        if (count>0) return bottomy;
        return def;
    }

    public long count() {return count;}

    // Helper methods =================================================================================

    public double deltaX() {return rightx-leftx;}

    /**
     * Before any add() this is NOTSET - NOTSET, which is 0.
     */
    public double deltaY() { return topy-bottomy;}

    /**
     * @return the x value of the first entry
     */
    public double firstx() {return firstx;}
    /**
     * @return the y value of the first entry
     */
    public double firsty() {return firsty;}

    public double get(@NonNull CruxAvgType at) {
        switch (at) {
            case AVG:
                return avg();
            case MIN:
                return bottomy();
            case MAX:
                return topy();
            case RANGE:
                return deltaY();
            case ACCUM:
                return accum();
            case ACCUM_OVER_TIME:
                return accumAvg();
            case FIRST:
                // FIRST and LAST are the Y values at the smallest and largest X, not the first and
                // last entries added. The two differ when X values arrive out of order.
                return lefty();
            case LAST:
                return righty();
            default:
                Logger.assert_(at);
                return 0;
        }
    }

    public double get(@NonNull CruxAvgType at, double def) {
        if (has(at))
            return get(at);
        return def;
    }

    public boolean has(@NonNull CruxAvgType at) {
        switch (at) {
            case AVG:
                return count>0;
            case MIN:
                return count>0;
            case MAX:
                return count>0;
            case RANGE:
                return count>0;
            case ACCUM:
                return count>0;
            case ACCUM_OVER_TIME:
                // This needs a positive X span, so a single entry, or entries all at one X, do not
                // count.
                return deltaX()>0;
            case FIRST:
                return count>0;
            case LAST:
                return count>0;
            default:
                Logger.assert_(at);
                return false;
        }
    }

    public boolean hasDeltaX() {return count>0;}

    public double lastx() {return lastx;}

    public double lasty() {return lasty;}

    public double leftx() {return leftx;}

    public double lefty() {return lefty;}

    public double lefty(double def) {
        if (count>0) return lefty();
        return def;
    }

    public double max() {return topy;}

    public double max(double def) {
        if (count>0) return topy;
        return def;
    }

    public double min() {return bottomy;}

    public double min(double def) {
        if (count>0) return bottomy;
        return def;
    }

    public double rightx() {return rightx;}

    public double righty() {return righty;}

    public double righty(double def) {
        if (count>0) return righty();
        return def;
    }

    public double sum() {return sumy;}

    public double topx() {return topx;}

    public double topy() {return topy;}

    public double topy(double def) {
        if (count>0) return topy;
        return def;
    }
}
