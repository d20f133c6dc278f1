/*
 * Holds an immutable circle only by its radius in meters. Factories derive that radius from a
 * circumference, diameter or radius, and getters compute area, circumference and diameter on each
 * call. Each measure comes both as a Distance or Area and as a plain double in meters, using the
 * same formula.
 */
package com.ralrevio.common.datatypes;

import androidx.annotation.NonNull;

import java.text.DecimalFormat;

public class Circle {
	
	@NonNull
	private static final DecimalFormat DF2 = new DecimalFormat("#.00");

	private final double radiusMeters;

	private Circle(double radiusMeters) {
		this.radiusMeters = radiusMeters;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Circle other = (Circle) obj;
		// Radii are compared by bit pattern, which is consistent with hashCode.
		if (Double.doubleToLongBits(radiusMeters) != Double
				.doubleToLongBits(other.radiusMeters))
			return false;
		return true;
	}

	@NonNull
	public Area getArea() {
		// Area is π·r², so a 2 m radius gives about 12.566 m².
		final double meters2 = Math.PI * radiusMeters * radiusMeters;
		return Area.fromSquareMeters(meters2);
	}
	
	public double getAreaM2() {
		return Math.PI * radiusMeters * radiusMeters;
	}
	
	@NonNull
	public Distance getCircumference() {
		return Distance.fromMeters(2 * Math.PI * radiusMeters);
	}
	
	public double getCircumferenceM() {
		return 2 * Math.PI * radiusMeters;
	}

	public Distance getDiameter() {
		return Distance.fromMeters(2 * radiusMeters);
	}
	
	public double getDiameterM() {
		return 2 * radiusMeters;
	}
	
	public Distance getRadius() {
		return Distance.fromMeters(radiusMeters);
	}
	
	public double getRadiusM() {
		return radiusMeters;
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

	@Override
	public String toString() {
		synchronized (DF2) {
			// Formatting holds the lock on DF2 because DecimalFormat keeps internal state between
			// calls.
			return DF2.format(radiusMeters) + " meters (radius)";
		}
	}

	@NonNull
	public static Circle fromCircumference(@NonNull Distance circumference) {
		return fromCircumferenceM(circumference.asM());
	}
	
	public static Circle fromCircumferenceM(double circumferenceM) {
		// Inverts C = 2πr, so a 2 m circumference gives a radius of about 0.3183 m.
		final double radiusM = circumferenceM / (2 * Math.PI);
		return new Circle(radiusM);
	}
	
	@NonNull 
	public static Circle fromDiameter(@NonNull Distance diameter) {
		// Halves the diameter, so a 0.7 m diameter stores a radius of 0.35 m.
		return new Circle(diameter.asM()/2);
	}
	
	@NonNull
	public static Circle fromDiameterM(double diameterMeters) {
		return new Circle(diameterMeters/2);
	}
	
	@NonNull
	public static Circle fromRadius(@NonNull Distance radius) {
		return new Circle(radius.asM());
	}
	
	@NonNull
	public static Circle fromRadius(double radiusM) {
		return new Circle(radiusM);
	}

}
