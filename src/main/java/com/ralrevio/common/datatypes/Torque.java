/*
 * Carries a torque as a double of newton meters behind a private constructor, so fromNewtonMeters
 * is the only way to build one. Equality and hashing both work on the double's bit pattern.
 * toString renders the value with two decimals followed by "Nm".
 */
package com.ralrevio.common.datatypes;

import java.text.DecimalFormat;

/**
 * Immutable; stores newton meters only.
 */
public class Torque {
    /**
     * #.00 always shows two decimals, omits the integer zero and groups nothing: 0.25 prints as
     * .25 and 42 as 42.00.
     */
    private static final DecimalFormat formatter = new DecimalFormat("#.00");

    private final double newtonMeters;

    private Torque(double newtonMeters) {
        this.newtonMeters = newtonMeters;
    }

    /**
     * @return the torque in newton meters.
     */
    public double asNewtonMeters() {
        return newtonMeters;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // An exact class match is required, so an object of any other class, a subclass included,
        // is unequal.
        if (getClass() != obj.getClass()) {
            return false;
        }
        Torque other = (Torque) obj;
        // Bit-pattern compare, consistent with hashCode.
        return Double.doubleToLongBits(newtonMeters) == Double.doubleToLongBits(other.newtonMeters);
    }

    @Override
    public int hashCode() {
        // doubleToLongBits makes -0.0 and 0.0 differ and every NaN equal, which matches equals.
        // The high and low 32 bits are XOR-ed into the int.
        long temp = Double.doubleToLongBits(newtonMeters);
        return 31 + (int) (temp ^ (temp >>> 32));
    }

    @Override
    public String toString() {
        return formatter.format(newtonMeters) + " Nm";
    }

    /**
     * @param newtonMeters a torque value, specified in newton meters.
     */
    public static Torque fromNewtonMeters(double newtonMeters) {
        return new Torque(newtonMeters);
    }
}
