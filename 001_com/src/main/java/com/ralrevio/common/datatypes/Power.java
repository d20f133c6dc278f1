package com.ralrevio.common.datatypes;

import java.text.DecimalFormat;

/**
 * Represents a value expressed in Watts or multiples or fractions there of. <br>
 *
 */
public class Power {

    /**
     * Shared formatter for toString. The pattern "#.00" always prints two decimals and no leading
     * zero below one, so 0.5 prints as ".50".
     */
    private static final DecimalFormat decimalFormat = new DecimalFormat("#.00");

    /* ====================================================================================== */

    /**
     * Returns the equivalent torque for given angular speed.
     */
    public Torque asTorque(AngularSpeed angularSpeed) {
        // Torque is power divided by angular speed in radians per second, e.g. 100 W at 10 rad/s
        // gives 10 N·m. A zero angular speed gives an infinite or NaN torque rather than an
        // exception.
        return Torque.fromNewtonMeters(watts / angularSpeed.asRadiansPerSecond());
    }

    /**
     * Returns the number of Watts represented by <code>this</code> Power object
     * @return the number of Watts represented by <code>this</code> Power object
     */
    public double asWatts() {
        return watts;
    }

    /* ====================================================================================== */

    /** The number of Watts represented by <code>this</code> object */
    private final double watts;

    /**
     * Constructor
     * @param watts The number of Watts represented by the new object
     */
    private Power(double watts) {
        this.watts = watts;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;

        Power other = (Power)obj;
        // Equality compares the exact bit patterns, so NaN equals NaN and 0.0 differs from -0.0.
        // hashCode hashes the same bits, which keeps the two consistent.
        if (Double.doubleToLongBits(watts) != Double.doubleToLongBits(other.watts)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        long temp;
        temp = Double.doubleToLongBits(watts);
        // Folds the 64 bits of the double into an int.
        result = prime * result + (int)(temp ^ (temp >>> 32));
        return result;
    }

    /**
     * @return true if the number of represented Watts is negative (less than zero)
     */
    public boolean isNegative() {
        return (watts < 0);
    }

    /**
     * @return true if the number of represented Watts is positive (greater than zero)
     */
    public boolean isPositive() {
        return (watts > 0);
    }

    /**
     * @return true if the number of represented Watts is zero (0.00 Watts)
     */
    public boolean isZero() {
        return (watts == 0);
    }

    /**
     * Returns <code>this</code> object expressed as a <code>String</code>. <br>
     * For example, "3.14 watts."
     * @return String describing <code>this</code> object
     */
    @Override
    public String toString() {
        return decimalFormat.format(watts) + " watts";
    }

    /**
     * Static factory method to create a new Power with the specified number of Watts
     * @param watts The number of Watts represented by the new Power
     * @return a new Power with the specified number of Watts
     */
    public static Power fromWatts(double watts) {
        return new Power(watts);
    }

}
