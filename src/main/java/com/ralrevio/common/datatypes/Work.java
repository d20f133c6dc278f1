/*
 * Keeps an amount of work as a double of joules, and fromJoules is the only way to create one.
 * equals and hashCode compare the double's bit pattern, and toString formats two decimals before "
 * joules".
 */
package com.ralrevio.common.datatypes;

import java.text.DecimalFormat;

/**
 * Immutable; stores joules only.
 */
public class Work {
    /**
     * Two fixed decimals and no leading zero under one: 3 prints as 3.00 and 0.1 as .10.
     */
    private static final DecimalFormat formatter = new DecimalFormat("#.00");

    private final double joules;

    private Work(double joules) {
        this.joules = joules;
    }

    /**
     * @return the work in joules.
     */
    public double asJoules() {
        return joules;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // A same-class test, so no object of another class can be equal.
        if (getClass() != obj.getClass()) {
            return false;
        }
        Work other = (Work) obj;
        // Bit-pattern compare, consistent with hashCode.
        return Double.doubleToLongBits(joules) == Double.doubleToLongBits(other.joules);
    }

    @Override
    public int hashCode() {
        // Bit-based like equals: 0.0 and -0.0 hash and compare as different values, while all NaNs
        // count as one value.
        long temp = Double.doubleToLongBits(joules);
        return 31 + (int) (temp ^ (temp >>> 32));
    }

    @Override
    public String toString() {
        return formatter.format(joules) + " joules";
    }

    /**
     * @param joules an amount of work, specified in joules.
     */
    public static Work fromJoules(double joules) {
        return new Work(joules);
    }
}
