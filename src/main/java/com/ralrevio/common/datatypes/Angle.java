/*
 * Holds an immutable angle as degrees, built by static factories from degrees, radians, slope
 * percent, semicircle units or trig ratios, and read back in those units. Slope percent is 100
 * times the tangent, so 45 degrees reads as 100 percent and as a fraction of 1.0. The fix180 and
 * fix360 pairs wrap an angle into a half-open range by whole turns; the instance forms return this
 * when no wrap is needed.
 */
package com.ralrevio.common.datatypes;

import androidx.annotation.NonNull;

import java.text.DecimalFormat;

public class Angle {

	public final static Angle ZERO = fromDegrees(0);

	/**
	 * Semicircle units per degree: 180 degrees maps to 2^31, about 11,930,464.7 units per degree.
	 */
	private final static double DEGREES_TO_FIT_SEMICIRCLES = Math.pow(2, 31) / 180.0;

	@NonNull
	private static final DecimalFormat DF2 = new DecimalFormat("#.00");

	private final double degrees;

	private Angle(double degrees) {
		this.degrees = degrees;
	}

	public double asDegrees() {
		return degrees;
	}

	public double asGrade() {
		return convertDegreesToPercent(degrees) / 100.0;
	}

	public double asPercentFraction() {
		return convertDegreesToPercent(degrees) / 100.0;
	}

	public double asRadians() {
		return convertDegreesToRadians(degrees);
	}

	public double asPercent() {
		return convertDegreesToPercent(degrees);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Angle other = (Angle) obj;
		// Comparing bit patterns makes NaN equal to itself and 0.0 unequal to -0.0, which matches
		// hashCode.
		if (Double.doubleToLongBits(degrees) != Double
				.doubleToLongBits(other.degrees))
			return false;
		return true;
	}

	/**
	 * Return an equivalent angle on the range -180 <= angle < 180.
	 */
	public Angle fix180() {
		if (degrees >= -180 && degrees < 180)
			return this;
		return fromDegrees(fix180(degrees));
	}

	/**
	 * Return an equivalent angle on the range 0 <= angle < 360
	 */
	public Angle fix360() {
		if (degrees >= 0 && degrees < 360)
			return this;
		return fromDegrees(fix360(degrees));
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
		return degrees == 0;
	}

	@Override
	public String toString() {
		// DecimalFormat is not thread-safe, so the shared instance is locked while it formats.
		synchronized (DF2) {
			return DF2.format(degrees) + " deg";
		}
	}

	public static double convertDegreesToPercent(double degrees) {
		double rad = convertDegreesToRadians(degrees);
		double fraction = Math.tan(rad);
		return fraction*100.0;
	}

	public static double convertDegreesToRadians(double degrees) {
		return degrees * 2.0 * Math.PI / 360.0;
	}

	public static double deg_to_rad(double degrees) {
		return degrees * 2.0 * Math.PI / 360.0;
	}

	public static double convertPercentToDegrees(double percent) {
		double fraction = percent / 100.0;
		double rad = Math.atan(fraction);
		return convertRadiansToDegrees(rad);
	}

	public static double convertRadiansToDegrees(double radians) {
		return radians * 360.0 / (2.0 * Math.PI);
	}

	public static double rad_to_deg(double radians) {
		return radians * 360.0 / (2.0 * Math.PI);
	}

	public static double deg_to_semi(double deg) {
		return deg * DEGREES_TO_FIT_SEMICIRCLES;
	}
	
	/**
	 * Return an equivalent angle on the range -180 <= angle < 180.
	 */
	public static double fix180(double degrees) {
		double d = degrees;
		// Adds or subtracts one whole turn at a time. 540 steps to 180 and then to -180, because
		// 180 itself lies outside the range.
		while (d < -180)
			d += 360;
		while (d >= 180)
			d -= 360;
		return d;
	}

	/**
	 * Return an equivalent angle on the range 0 <= angle < 360
	 */
	public static double fix360(double degrees) {
		double d = degrees;
		// For example, -30 becomes 330 and 720 becomes 0.
		while (d < 0)
			d += 360;
		while (d >= 360)
			d -= 360;
		return d;
	}
	
	@NonNull
	public static Angle fromCos(double adjacent, double hypotenuse) {
		// A zero hypotenuse would divide by zero, so ZERO is returned instead; fromSin does the
		// same.
		if (hypotenuse == 0)
			return ZERO;
		return fromRadians(Math.acos(adjacent / hypotenuse));
	}

	@NonNull
	public static Angle fromDegrees(double degrees) {
		return new Angle(degrees);
	}
	
	@NonNull 
	public static Angle fromFitSemicircles(double semis) {
		return new Angle(semi_to_deg(semis));
	}
	
	@NonNull
	public static Angle fromRadians(double radians) {
		return new Angle(convertRadiansToDegrees(radians));
	}
	
	@NonNull
	public static Angle fromPercent(double percent) {
		return new Angle(convertPercentToDegrees(percent));
	}
	
	@NonNull
	public static Angle fromPercentFraction(double percentFraction) {
		// Scales the fraction up to percent so that both factories share one conversion.
		return new Angle(convertPercentToDegrees(percentFraction * 100));
	}

	@NonNull
	public static Angle fromSin(double opposite, double hypotenuse) {
		if (hypotenuse == 0)
			return ZERO;
		return fromRadians(Math.asin(opposite / hypotenuse));
	}

	@NonNull
	public static Angle fromTan(double opposite, double adjacent) {
		// A zero adjacent side returns ZERO rather than dividing. Otherwise atan keeps the result
		// between -90 and 90 degrees.
		if (adjacent == 0)
			return ZERO;
		return fromRadians(Math.atan(opposite / adjacent));
	}
	
	public static double semi_to_deg(double semis) {
		return semis / DEGREES_TO_FIT_SEMICIRCLES;
	}

}
