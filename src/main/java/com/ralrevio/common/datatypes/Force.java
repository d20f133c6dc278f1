/*
 * Holds a force in newtons as a single final double, built only through fromNewtons. equals and
 * hashCode compare its exact bit pattern, and toString prints two decimals with an N suffix.
 */
package com.ralrevio.common.datatypes;

import java.text.DecimalFormat;

public class Force {
    private static final DecimalFormat formatter = new DecimalFormat("#.00");
    
    private final double newtons;
    
    private Force(double newtons) {
    	this.newtons = newtons;
    }

    /**
     * @return the force measurement in newtons.
     */
	public double asNewtons() {
		return newtons;
	}

	@Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        Force other = (Force) obj;
        // Uses doubleToLongBits rather than ==, so NaN equals NaN and 0.0 differs from -0.0, in
        // step with hashCode.
        if (Double.doubleToLongBits(newtons) != Double
                .doubleToLongBits(other.newtons)) {
            return false;
        }
        return true;
    }

	@Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        long temp;
        temp = Double.doubleToLongBits(newtons);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

	@Override
	public String toString() {
		// The pattern has no grouping separator, so 1234.5 newtons prints as 1234.50 N.
		return formatter.format(newtons) + " N";
	}

	/**
	 * @param newtons a force value, specified in newtons. 
	 */
	public static Force fromNewtons(double newtons) {
	    return new Force(newtons);
	}
}
