/*
 * Holds one area as a double of square meters, and the private constructor means every instance
 * comes from fromSquareMeters. equals and hashCode both use the raw bit pattern of that double, so
 * they always agree. toString prints the value with two decimals and an "m2" suffix.
 */
package com.ralrevio.common.datatypes;

import java.text.DecimalFormat;

/**
 * Immutable; stores square meters only.
 */
public class Area {
    /**
     * The pattern #.00 gives exactly two decimals, no grouping and no leading zero below one:
     * 1234.5 prints as 1234.50 and 0.5 as .50.
     */
    private static final DecimalFormat formatter = new DecimalFormat("#.00");

    private final double squareMeters;

    private Area(double squareMeters) {
        this.squareMeters = squareMeters;
    }

    /**
     * @return the area in square meters.
     */
    public double asSquareMeters() {
        return squareMeters;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Uses getClass rather than instanceof, so only objects of exactly the same class compare
        // equal.
        if (getClass() != obj.getClass()) {
            return false;
        }
        Area other = (Area) obj;
        // Bit-pattern compare, consistent with hashCode.
        return Double.doubleToLongBits(squareMeters) == Double.doubleToLongBits(other.squareMeters);
    }

    @Override
    public int hashCode() {
        // Because bits are compared, 0.0 and -0.0 are unequal and NaN equals NaN. The hash folds
        // the 64 bits into an int by XOR-ing the high half with the low half.
        long temp = Double.doubleToLongBits(squareMeters);
        return 31 + (int) (temp ^ (temp >>> 32));
    }

    @Override
    public String toString() {
        return formatter.format(squareMeters) + " m2";
    }

    /**
     * @param squareMeters an area, specified in square meters.
     */
    public static Area fromSquareMeters(double squareMeters) {
        return new Area(squareMeters);
    }
}
