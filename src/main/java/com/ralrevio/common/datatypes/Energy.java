/*
 * Wraps one joule value in an immutable object that callers can create only through the static
 * factories, because the constructor is private. Kilojoule input is multiplied by 1000 when it is
 * stored and divided back out when it is read. equals and hashCode both work on the raw bit
 * pattern of the double, so they stay consistent with each other, and toString shows joules to two
 * decimals.
 */
package com.ralrevio.common.datatypes;

import java.text.DecimalFormat;

/**
 * The Energy class is immutable.
 */
public class Energy {

    // ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // SOURCES
    // ////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public static Energy fromJoules(double joules) {
        // The value is stored as given, with no range check, so negative, NaN or infinite amounts
        // are accepted.
        return new Energy(joules);
    }

    public static Energy fromKilojoules(double kilojoules) {
        // For example, 2.5 kJ is stored as 2500.0 joules.
        return new Energy(kilojoules * 1000.0);
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // PROPERTIES
    // ////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public double asJoules() {
        return joules;
    }

    public double asKilojoules() {
        // This is the inverse of fromKilojoules: 2500.0 joules returns 2.5.
        return joules / 1000.0;
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Object
    // ////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private final static DecimalFormat joulesFormat = new DecimalFormat("#.00");

    @Override
    public String toString() {
        // With the "#.00" pattern, 1234.567 prints as "1234.57 joules" and 0.5 prints as ".50
        // joules", because "#" drops a leading zero.
        return joulesFormat.format(joules) + " joules";
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Comparing exact classes instead of using instanceof keeps equality symmetric.
        if (getClass() != obj.getClass()) {
            return false;
        }
        Energy other = (Energy) obj;
        // Comparing bit patterns instead of using == makes NaN equal to NaN and makes 0.0 differ
        // from -0.0, matching Double.equals.
        if (Double.doubleToLongBits(joules) != Double.doubleToLongBits(other.joules)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        long temp;
        temp = Double.doubleToLongBits(joules);
        // XORing the high and low 32-bit halves folds the 64-bit pattern into an int, and the
        // result is 31 plus that int.
        result = prime * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // PRIVATE
    // ////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private final double joules;

    private Energy(double joules) {
        this.joules = joules;
    }
}
