/*
 * Fits y = a·x² + b·x + c to the accumulated points by least squares and reports R². Each
 * coefficient is a ratio of two 3×3 determinants (Cramer's rule) over the normal equations, built
 * from power sums of x and products with y. Points are only ever appended, and every compute call
 * recomputes all sums from the full list.
 */
package com.ralrevio.connector.util;

import java.util.ArrayList;
import java.util.List;

public class QuadraticCurveFitter {

    private static class XYPoint {
        private final double x;
        private final double y;

        private XYPoint(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * Every point added so far, in insertion order; nothing removes points.
     */
    private final List<XYPoint> points = new ArrayList<>();

    /**
     * Add an (x,y) pair.
     */
    public void addPointWithXValue(double xValue, double yValue) {
        points.add(new XYPoint(xValue, yValue));
    }

    /**
     * An immutable result of one fit; getY evaluates the fitted quadratic.
     */
    public static class CurveParams {
        private final double mA;
        private final double mB;
        private final double mC;
        private final double mRsq;

        public CurveParams(double a, double b, double c, double rSq) {
            mA = a;
            mB = b;
            mC = c;
            mRsq = rSq;
        }

        public double getA() {
            return mA;
        }

        public double getB() {
            return mB;
        }

        public double getC() {
            return mC;
        }

        public double getRsq() {
            return mRsq;
        }

        /**
         * Example: a=1, b=0, c=2 at x=3 gives 9+0+2 = 11.
         */
        public double getY(double x) {
            return mA * x * x + mB * x + mC;
        }

        @Override
        public String toString() {
            return "CurveParams [mA=" + mA + ", mB=" + mB + ", mC=" + mC + ", mRsq=" + mRsq + "]";
        }
    }

    /**
     * Compute the coefficients for y = a*x^2 + b*x + c
     */
    public CurveParams computeCurveParameterAOut() {
        // With fewer than three points the fit has no unique answer, so all four values come back
        // as 0.
        if (points.size() < 3) {
            // need at least 3 points to fit a quadratic
            return new CurveParams(0, 0, 0, 0);
        }
        final double a = computeCurveParameterA();
        final double b = computeCurveParameterB();
        final double c = computeCurveParameterC();

        // R2 value: 1 - (SSerr / SStot)
        final double sserr = getSSerrWithCurveParamsA(a, b, c);
        final double SSTot = getSStot();
        // If all y values are equal, SStot is 0 and the division yields NaN or infinity. Example:
        // (0,1),(1,1),(2,1) fit exactly, so sserr is also 0 and rSq is NaN.
        final double rSq = 1 - (sserr / SSTot);

        return new CurveParams(a, b, c, rSq);
    }

    /**
     * This will return a for y = a*x^2 + b*x + c
     */
    private double computeCurveParameterA() {
        if (points.size() < 3) {
            // need at least 3 points to fit a quadratic
            return 0;
        }

        final double Sx4 = getSx4();
        final double Sx3 = getSx3();
        final double Sx2 = getSx2();
        final double Sx = getSx();
        final double Sn = points.size();
        final double Sx2y = getSx2y();
        final double Sxy = getSxy();
        final double Sy = getSy();

        // The numerator replaces the x² column of the normal matrix with (Sx2y, Sxy, Sy). Example
        // with (0,0),(1,1),(2,4): n=3, Sx=3, Sx2=5, Sx3=9, Sx4=17, Sy=5, Sxy=9, Sx2y=17, so top =
        // 17·6 − 9·12 + 5·2 = 4.
        final double top = Sx2y * (Sx2 * Sn - Sx * Sx) - Sxy * (Sx3 * Sn - Sx * Sx2) + Sy * (Sx3 * Sx - Sx2 * Sx2);
        // Determinant of [[Sx4,Sx3,Sx2],[Sx3,Sx2,Sx],[Sx2,Sx,n]], shared by a, b and c; for the
        // example it is 102 − 108 + 10 = 4, so a = 1. It is 0 when the points have fewer than
        // three distinct x values, and the division then gives infinity or NaN.
        final double bottom = Sx4 * (Sx2 * Sn - Sx * Sx) - Sx3 * (Sx3 * Sn - Sx * Sx2) + Sx2 * (Sx3 * Sx - Sx2 * Sx2);
        final double A = top / bottom;
        return A;
    }

    /**
     * This will return b for y = a*x^2 + b*x + c
     */
    private double computeCurveParameterB() {
        if (points.size() < 3) {
            // need at least 3 points to fit a quadratic
            return 0;
        }

        final double Sx4 = getSx4();
        final double Sx3 = getSx3();
        final double Sx2 = getSx2();
        final double Sx = getSx();
        final double Sn = points.size();
        final double Sx2y = getSx2y();
        final double Sxy = getSxy();
        final double Sy = getSy();

        // The x column is replaced by the right-hand side; for the example (0,0),(1,1),(2,4) this
        // gives 204 − 234 + 30 = 0, so b = 0.
        final double top = Sx4 * (Sxy * Sn - Sy * Sx) - Sx3 * (Sx2y * Sn - Sy * Sx2) + Sx2 * (Sx2y * Sx - Sxy * Sx2);
        final double bottom = Sx4 * (Sx2 * Sn - Sx * Sx) - Sx3 * (Sx3 * Sn - Sx * Sx2) + Sx2 * (Sx3 * Sx - Sx2 * Sx2);
        final double B = top / bottom;
        return B;
    }

    /**
     * This will return c for y = a*x^2 + b*x + c
     */
    private double computeCurveParameterC() {
        if (points.size() < 3) {
            // need at least 3 points to fit a quadratic
            return 0;
        }

        final double Sx4 = getSx4();
        final double Sx3 = getSx3();
        final double Sx2 = getSx2();
        final double Sx = getSx();
        final double Sn = points.size();
        final double Sx2y = getSx2y();
        final double Sxy = getSxy();
        final double Sy = getSy();

        // The constant column is replaced by the right-hand side; for the same example this gives
        // −34 + 54 − 20 = 0, so c = 0 and the fit is y = x².
        final double top = Sx4 * (Sx2 * Sy - Sx * Sxy) - Sx3 * (Sx3 * Sy - Sx * Sx2y) + Sx2 * (Sx3 * Sxy - Sx2 * Sx2y);
        final double bottom = Sx4 * (Sx2 * Sn - Sx * Sx) - Sx3 * (Sx3 * Sn - Sx * Sx2) + Sx2 * (Sx3 * Sx - Sx2 * Sx2);
        final double C = top / bottom;
        return C;
    }

    private double getSx() {
        double out = 0;
        for (XYPoint p : points) {
            out += p.x;
        }
        return out;
    }

    private double getSy() {
        double out = 0;
        for (XYPoint p : points) {
            out += p.y;
        }
        return out;
    }

    private double getSx2() {
        double out = 0;
        for (XYPoint p : points) {
            out += Math.pow(p.x, 2);
        }
        return out;
    }

    private double getSx3() {
        double out = 0;
        for (XYPoint p : points) {
            out += Math.pow(p.x, 3);
        }
        return out;
    }

    private double getSx4() {
        double out = 0;
        for (XYPoint p : points) {
            out += Math.pow(p.x, 4);
        }
        return out;
    }

    private double getSxy() {
        double out = 0;
        for (XYPoint p : points) {
            out += p.x * p.y;
        }
        return out;
    }

    private double getSx2y() {
        double out = 0;
        for (XYPoint p : points) {
            out += Math.pow(p.x, 2) * p.y;
        }
        return out;
    }

    /**
     * @return the mean of the y values
     */
    private double getYMean() {
        return this.getSy() / this.points.size();
    }

    /**
     * Sum((yi - yMean)^2)
     */
    private double getSStot() {
        // The total sum of squares: squared deviations of y from their mean, 0 when all y are
        // equal.
        double out = 0;
        for (XYPoint p : points) {
            out += (Math.pow((p.y - getYMean()), 2));
        }
        return out;
    }

    private double getSSerrWithCurveParamsA(double a, double b, double c) {
        double out = 0;
        for (XYPoint p : points) {
            // The residual sum of squares: squared gaps between each observed y and the fitted
            // curve's value at that x.
            out += Math.pow((p.y - getPredictedYForX(p.x, a, b, c)), 2);
        }
        return out;
    }

    /**
     * Get y for x given the curve parameters
     */
    private double getPredictedYForX(double x, double a, double b, double c) {
        return a * Math.pow(x, 2) + b * x + c;
    }

}
