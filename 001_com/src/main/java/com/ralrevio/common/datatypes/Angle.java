package com.ralrevio.common.datatypes;

import java.text.DecimalFormat;

/**
 * Immutable; stores degrees only, and the other units are derived on each call.
 */
public class Angle {

    public static final Angle ZERO = fromDegrees(0); 
    
    private static final DecimalFormat formatter = new DecimalFormat("#.00");
    
    private final double degrees;
    
    private Angle(double degrees) {
        this.degrees = degrees;
    }
    
	/**
	 * @return An angle measurement in degrees.
	 */
	public double asDegrees() {
	    return degrees;
	}
	
	/**
	 * @return An angle measurement in radians.
	 */
	public double asRadians() {
	    return convertDegreesToRadians(degrees);
	}

    /**
     * @return An angle measurement as a grade (i.e. as a fraction of 90 degrees)
     */
	public double asGrade() {
	    // No clamping and no percent scaling: 45 degrees gives 0.5. Compare
	    // convertDegreesToPercent90.
	    return degrees / 90;
	}
	
	/**
	 * Compares bit patterns, so 0.0 and -0.0 differ and NaN equals NaN. This is consistent with
	 * hashCode.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Angle other = (Angle) obj;
		if (Double.doubleToLongBits(degrees) != Double
				.doubleToLongBits(other.degrees))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(degrees);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	public boolean isZero() {
	    // Uses ==, so -0.0 counts as zero even though it does not equal ZERO.
	    return degrees == 0;
	}

	@Override
	public String toString() {
		return formatter.format(degrees) + " deg";
	}

	/**
	 * @param degrees in degrees
	 * @return the angle converted to a 90 deg percentage, i.e. grade
	 */
    public static double convertDegreesToPercent90(double degrees) {
    	// Clamps to [-90, 90] before scaling: 45 gives 50, 120 gives 100. NaN passes through
    	// unchanged.
    	if (degrees > 90) {
    		degrees = 90;
    	} else if (degrees < -90) {
    		degrees = -90;
    	}
    	return degrees * 100 / 90;
    }

    /**
     * @param degrees
     * @return the angle converted to radians
     */
	public static double convertDegreesToRadians(double degrees) {
		// Example: 180 degrees gives PI.
		return degrees * 2 * Math.PI / 360;
	}
	
	/**
	 * @param radians
	 * @return the angle converted to degrees
	 */
	public static double convertRadiansToDegrees(double radians) {
	    return radians * 360 / (2 * Math.PI);
	}
	
	/**
	 * Calculates an angle from the length of the opposite side in a right angle triangle and the length of the hypotenuse.
	 * @param angleOppositeSideLength
	 * @param hypotenuseLength
	 * @return the angle
	 */
	public static Angle fromSin(double angleOppositeSideLength, double hypotenuseLength) {
	    // A ratio outside [-1, 1] gives NaN. Otherwise the result lies in [-90, 90] degrees.
	    double radians = Math.asin(angleOppositeSideLength / hypotenuseLength);
	    return fromRadians(radians);
	}
	
	/**
	 * Calculates an angle from the length of the two shorter sides of a right angle triangle.
	 * @param angleOppositeSideLength
	 * @param adjacentSideLength
	 * @return the angle
	 */
	public static Angle fromTan(double angleOppositeSideLength, double adjacentSideLength) {
	    // A zero adjacent side with a positive opposite side gives 90 degrees via infinity; 0/0
	    // gives NaN.
	    double radians = Math.atan(angleOppositeSideLength / adjacentSideLength);
	    return fromRadians(radians);
	}
	
	/**
	 * Calculates an angle from the length of the adjacent side in a right angle triangle and the length of the hypotenuse.
	 * @param adjacentSideLength
	 * @param hypotenuseLength
	 * @return the angle
	 */
	public static Angle fromCos(double adjacentSideLength, double hypotenuseLength) {
	    // The result lies in [0, 180] degrees. A ratio outside [-1, 1] gives NaN.
	    double radians = Math.acos(adjacentSideLength / hypotenuseLength);
	    return fromRadians(radians);
	}
	
	/**
	 * @param degrees
	 * @return the angle specified
	 */
	public static Angle fromDegrees(double degrees) {
	    return new Angle(degrees);
	}

	/**
	 * @param radians
	 * @return the angle specified
	 */
    public static Angle fromRadians(double radians) {
        return new Angle(convertRadiansToDegrees(radians));
    }
	
}
