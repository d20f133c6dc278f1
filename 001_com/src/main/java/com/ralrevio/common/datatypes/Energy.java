/*
 * Holds an energy in joules as a single final double, built through fromJoules or fromKilojoules
 * and read back in either unit. equals and hashCode both work on the exact bit pattern of that
 * double.
 */
package com.ralrevio.common.datatypes;

import java.text.DecimalFormat;

public class Energy {

    private static final DecimalFormat formatter = new DecimalFormat("#.00");
    
    /**
     * Readable directly as well as through asJoules.
     */
    public final double joules;
    
    Energy(double joules) {
        this.joules = joules;
    }
    
    // *************************************************************************
    // Accessors
    // *************************************************************************

    public double asJoules() {
        return joules;
    }
    
    /**
     * 1500 joules gives 1.5.
     */
    public double asKilojoules() {
        return joules / 1000;
    }
    
    // *************************************************************************
    // Object
    // *************************************************************************

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Energy other = (Energy) obj;
        // Comparing bits makes 0.0 and -0.0 unequal and NaN equal to itself, which keeps equals in
        // step with hashCode.
        if (Double.doubleToLongBits(joules) != Double
                .doubleToLongBits(other.joules))
            return false;
        return true;
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        long temp;
        temp = Double.doubleToLongBits(joules);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        return result;
    }
    
    @Override
    public String toString() {
        // The pattern keeps two decimals but no leading zero, so 0.5 joules prints as .50 joules.
        return formatter.format(joules) + " joules";
    }
    
    // *************************************************************************
    // Init
    // *************************************************************************

    public static Energy fromJoules(double joules) {
        return new Energy(joules);
    }
    
    /**
     * Scales to joules before storing, so 2.5 kilojoules is kept as 2500.0.
     */
    public static Energy fromKilojoules(double kilojoules) {
        return fromJoules(kilojoules * 1000);
    }

}
