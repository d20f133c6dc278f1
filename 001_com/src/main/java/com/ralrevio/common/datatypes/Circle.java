package com.ralrevio.common.datatypes;

import java.text.DecimalFormat;

/**
 * Immutable class that can hold a radius measurement.
 * 
 */
public class Circle {

    /**
     * "#.00" prints a zero radius as ".00".
     */
    private static final DecimalFormat formatter = new DecimalFormat("#.00");
    
    /**
     * Only the radius is stored; diameter, circumference and area are recomputed on each call.
     */
    private final double radiusMeters;
    
	private Circle(double radiusMeters) {
		this.radiusMeters = radiusMeters;
	}
    
    /**
     * Bit-pattern compare, consistent with hashCode.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Circle other = (Circle) obj;
        if (Double.doubleToLongBits(radiusMeters) != Double
                .doubleToLongBits(other.radiusMeters))
            return false;
        return true;
    }

    /**
     * @return the area within this circle, in square meters
     */
	@Deprecated
    public double getAreaSquareMeters() {
        return Math.PI * radiusMeters * radiusMeters;
    }
    
    /**
     * Area is PI * r squared: a radius of 2 m gives about 12.566 m2.
     */
    public Area getArea() {
        return Area.fromSquareMeters(Math.PI * radiusMeters * radiusMeters);
    }
    
    /**
     * @return the circumference length of this circle, in meters
     */
	@Deprecated
    public double getCircumferenceMeters() {
        return Math.PI * 2 * radiusMeters;
    }
	
	public Distance getCircumference() {
		return Distance.fromMeters(Math.PI * 2 * radiusMeters);
	}

    /**
     * @return the diameter of this circle, in meters
     */
	@Deprecated
	public double getDiameterMeters() {
		return radiusMeters * 2;
	}
	
	public Distance getDiameter() {
		return Distance.fromMeters(radiusMeters * 2);
	}
	
	/**
	 * @return the radius measurement of this circle, in meters
	 */
	@Deprecated
	public double getRadiusMeters() {
		return radiusMeters;
	}
	
	public Distance getRadius() {
		return Distance.fromMeters(radiusMeters);
	}
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        long temp;
        temp = Double.doubleToLongBits(radiusMeters);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    /**
     * @param circumferenceMeters the measurement of the circumference of the circle, in meters
     */
    public static Circle fromCircumference(double circumferenceMeters) {
		// Radius is C / (2 * PI): a circumference of 2 * PI m gives a radius of 1 m.
		return new Circle(circumferenceMeters / (Math.PI * 2));
	}

    /**
     * @param diameterMeters the measurement of the diameter of the Circle, in meters
     */
	public static Circle fromDiameter(double diameterMeters) {
		// Diameter 2 m gives radius 1 m, which equals fromRadius(1).
		return new Circle(diameterMeters / 2);
	}
	
	/**
	 * @param radiusMeters the measurement of the radius of the Circle, in meters
	 */
	public static Circle fromRadius(double radiusMeters) {
		return new Circle(radiusMeters);
	}

	@Override
	public String toString() {
		return formatter.format(radiusMeters) + " meters (radius)";
	}
}
