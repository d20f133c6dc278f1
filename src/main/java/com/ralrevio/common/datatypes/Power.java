/*
 * Holds a power value in watts as an immutable object and links it to torque through P = τ·ω:
 * fromTorque multiplies torque by angular speed, and asTorque divides by it. equals and hashCode
 * compare the exact bit pattern of the watts value.
 */
package com.ralrevio.common.datatypes;

import androidx.annotation.NonNull;

import java.text.DecimalFormat;

/**
 * Immutable.
 */
public class Power {

    private final double watts;

    private Power(double watts) {
        this.watts = watts;
    }

    public Torque asTorque(AngularSpeed angularSpeed) {
        // For example, 200 W at 20 rad/s gives 10 N·m. An angular speed of zero yields infinity,
        // or NaN when watts is also zero.
        final double newtonMeters = this.watts / angularSpeed.asRadiansPerSecond();
        return Torque.fromNewtonMeters(newtonMeters);
    }

    public double asWatts() {
        return this.watts;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Power other = (Power) obj;
        if (Double.doubleToLongBits(watts) != Double.doubleToLongBits(other.watts))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        long temp;
        temp = Double.doubleToLongBits(watts);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    public boolean isNegative() {
        return this.watts < 0.0;
    }

    public boolean isPositive() {
        return this.watts > 0.0;
    }

    public boolean isZero() {
        // -0.0 == 0.0 is true here, although equals treats the two values as different.
        return this.watts == 0.0;
    }

    @Override
    public String toString() {
        return sDecimalFormat.format(this.watts) + " watts";
    }

    private final static DecimalFormat sDecimalFormat = new DecimalFormat("#.00");

    public static double watts_to_kjPerHr(double watts) {
        // One watt is one joule per second, which is 3600 J or 3.6 kJ per hour; 250 W gives 900
        // kJ/h.
        return watts * 3.6;
    }

    public static Power fromWatts(double watts) {
        return new Power(watts);
    }

    @NonNull
    public static Power fromTorque(@NonNull Torque torque, @NonNull AngularSpeed angularSpeed) {
        final double watts = torque.asNewtonMeters() * angularSpeed.asRadiansPerSecond();
        return new Power(watts);
    }

    /**
     * Raw-number variant that returns watts instead of a Power.
     */
    public static double fromTorque(double torqueNm, double angularSpeedRadPerSec) {
        return torqueNm * angularSpeedRadPerSec;
    }

}
