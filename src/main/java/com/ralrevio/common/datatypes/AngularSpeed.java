/*
 * Holds an immutable rotation rate as revolutions per minute, created from rpm, revolutions per
 * second, radians per second or an event Rate, and read back in those units. Paired accessors such
 * as asRpm and asRevolutionsPerMinute return the same value.
 */
package com.ralrevio.common.datatypes;

import androidx.annotation.NonNull;

import java.text.DecimalFormat;

public class AngularSpeed {

	@NonNull
	public static final AngularSpeed ZERO = fromRevolutionsPerMinute(0);

	@NonNull
	private static final DecimalFormat DF2 = new DecimalFormat("#.00");

	private final double rpm;

	private AngularSpeed(double rpm) {
		this.rpm = rpm;
	}

	public double asRadPerSec() {
		return rpm_to_radPerSec(rpm);
	}

	public double asRadiansPerSecond() {
		return rpm_to_radPerSec(rpm);
	}

	public double asRevolutionsPerMinute() {
		return rpm;
	}

	public double asRevolutionsPerSecond() {
		return rpm / 60.0;
	}

	public double asRpm() {
		return rpm;
	}

	public double asRps() {
		return rpm / 60.0;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AngularSpeed other = (AngularSpeed) obj;
		// A bitwise comparison, so NaN equals NaN and 0.0 differs from -0.0.
		if (Double.doubleToLongBits(rpm) != Double.doubleToLongBits(other.rpm))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(rpm);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	public boolean isPositive() {
		return rpm > 0;
	}

	public boolean isZero() {
		return rpm == 0;
	}

	@Override
	public String toString() {
		// Locks the shared DecimalFormat, which is not thread-safe.
		synchronized (DF2) {
			return DF2.format(rpm) + " rpm";
		}
	}

	@NonNull
	public static AngularSpeed fromRadPerSec(double radPerSec) {
		double rpm = radPerSec_to_rpm(radPerSec);
		return new AngularSpeed(rpm);
	}
	
	@NonNull
	public static AngularSpeed fromRate(@NonNull Rate rate) {
		// Counts each event per minute as one revolution.
		return new AngularSpeed(rate.asEventsPerMinute());
	}
	
	public static AngularSpeed fromRevolutionsPerMinute(double revolutionsPerMinute) {
		return new AngularSpeed(revolutionsPerMinute);
	}
	
	public static AngularSpeed fromRpm(double revolutionsPerMinute) {
		return new AngularSpeed(revolutionsPerMinute);
	}
	
	public static AngularSpeed fromRps(float revolutionsPerSec) {
		// The float is widened before scaling, so 2.5 rps becomes 150 rpm.
		double revolutionsPerMinute = revolutionsPerSec*60.0;
		return new AngularSpeed(revolutionsPerMinute);
	}
	
	public static double rpm_to_radPerSec(double rpm) {
		// One revolution is 2π radians and a minute is 60 s, so rad/s = rpm·π/30; 60 rpm gives
		// about 6.283 rad/s.
		return (rpm * Math.PI) / 30.0;
	}

	private static double radPerSec_to_rpm(double radPerSec) {
		return (radPerSec * 30.0) / Math.PI;
	}

}
