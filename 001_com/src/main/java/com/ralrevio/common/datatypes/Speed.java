package com.ralrevio.common.datatypes;

import java.text.DecimalFormat;
import java.util.Locale;

/**
 * A datatype containing a Speed measurement.
 */
public class Speed implements Comparable<Speed> {

    /**
     * Built before decimalFormat in static initialization order. The constructor only stores the
     * value, so it never sees the formatter as null.
     */
    public static final Speed       ZERO              = fromMetersPerSecond(0);

    private static final DecimalFormat decimalFormat     = new DecimalFormat("#.00");

    /* ====================================================================================== */

    public static double convertKilometersPerHourToMetersPerSecond(double kilometersPerHour) {
        // 3.6 is 3600 s/h divided by 1000 m/km, e.g. 36 km/h gives 10 m/s.
        return kilometersPerHour / 3.6;
    }

    public static double convertKilometersPerHourToMilesPerHour(double kilometersPerHour) {
        // 100 km/h gives about 62.14 mph.
        return kilometersPerHour * 0.62137100;
    }

    public static double convertMetersPerSecondToKilometersPerHour(double metersPerSecond) {
        return metersPerSecond * 3.6;
    }

    public static double convertMetersPerSecondToMilesPerHour(double metersPerSecond) {
        // 10 m/s gives about 22.37 mph.
        return metersPerSecond * 2.23693629;
    }

    public static double convertMetersPerSecondToMinutesPerKilometer(double metersPerSecond, double max) {
        // A zero speed returns max instead of dividing by zero. 16.6667 is 1000 m / 60 s, e.g. 5
        // m/s gives 3.33 min/km. The sign is dropped, so negative speeds give the same pace, and
        // the result never exceeds max.
        if (metersPerSecond == 0) return max; 
        return Math.min(max, 16.6667 / Math.abs(metersPerSecond));
    }

    public static double convertMetersPerSecondToMinutesPerMile(double metersPerSecond, double max) {
        if (metersPerSecond == 0) return max; 
        // 26.8224 is 1609.344 m / 60 s, e.g. 4.4704 m/s gives 6.0 min/mile. Zero returns max, the
        // sign is dropped, and the result is capped at max.
        return Math.min(max, 26.8224 / Math.abs(metersPerSecond));
    }

    public static double convertMilesPerHourToKilometersPerHour(double milesPerHour) {
        return milesPerHour * 1.60934;
    }

    public static double convertMilesPerHourToMetersPerSecond(double milesPerHour) {
        // Divides by the same factor as convertMetersPerSecondToMilesPerHour, so converting there
        // and back returns the input up to rounding.
        return milesPerHour / 2.23693629;
    }

    public static double convertMinutesPerKilometerToMetersPerSecond(double minutesPerKilometer) {
        // There is no zero guard here. A pace of 0 gives infinite speed, and a negative pace gives
        // a negative speed.
        return 16.6667 / minutesPerKilometer;
    }

    public static double convertMinutesPerMileToMetersPerSecond(double minutesPerMile) {
        // Same rules as the per-kilometer inverse: 6.0 min/mile gives 4.4704 m/s.
        return 26.8224 / minutesPerMile;
    }

    /**
     * Returns the equivalent speed of <angularSpeed> at the circumference of the provided circle.
     * @param angularSpeed
     * @param circle
     * @return the equivalent speed of <angularSpeed> at the circumference of the provided circle.
     */
    public static Speed fromAngularSpeed(AngularSpeed angularSpeed, Circle circle) {
        // Circumference times revolutions per minute gives meters per minute, e.g. a 2.1 m
        // circumference at 90 rpm gives 189 m/min, or 3.15 m/s.
        double metersPerMinute = circle.getCircumference().asMeters() * angularSpeed.asRevolutionsPerMinute();
        return fromMetersPerMinute(metersPerMinute);
    }

    /**
     * Static factory method to create a new Speed from a speed expressed in kilometers per hour
     *
     * @param kilometersPerHour The speed expressed in kilometers per hour
     * @return a new Speed from a speed expressed in kilometers per hour
     */
    public static Speed fromKilometersPerHour(double kilometersPerHour) {
        return new Speed(convertKilometersPerHourToMetersPerSecond(kilometersPerHour));
    }

    /**
     * Returns the speed calculated by dividing <code>distance</code> by <code>timePeriod</code>.
     *
     * @param distance The distance traveled
     * @param timePeriod The time period taken to travel the specified distance
     * @return the speed calculated by dividing <code>distance</code> by <code>timePeriod</code>.
     */
    public static Speed fromDistance(Distance distance, TimePeriod timePeriod) {
        // TimePeriod seconds are never negative, so the sign follows the distance. A zero period
        // gives an infinite or NaN speed.
        double metersPerSecond = distance.asMeters() / timePeriod.asSeconds();
        return new Speed(metersPerSecond);
    }

    /**
     * Static factory method to create a new Speed from a speed expressed in meters per minute
     *
     * @param metersPerMinute The speed expressed in meters per minute
     * @return a new Speed with the specified amount of meters per minute
     */
    public static Speed fromMetersPerMinute(double metersPerMinute) {
        return new Speed(metersPerMinute / 60);
    }

    /**
     * Static factory method to create a new Speed from a speed expressed in meters per second
     *
     * @param metersPerSecond The speed expressed in meters per second, which is typically displayed as mps
     * @return a new Speed with the specified amount of meters per second
     */
    public static Speed fromMetersPerSecond(double metersPerSecond) {
        return new Speed(metersPerSecond);
    }

    public static Speed fromMps(double mps) { // convenience alias
        return new Speed(mps);
    }

    /**
     * Static factory method to create a new Speed from a speed expressed in miles per hour
     *
     * @param milesPerHour the speed expressed in miles per hour
     * @return a new Speed with the specified amount of miles per hour
     */
    public static Speed fromMilesPerHour(double milesPerHour) {
        return new Speed(convertMilesPerHourToMetersPerSecond(milesPerHour));
    }

    /**
     * Static factory method to create a new Speed from a pace expressed in minutes per kilometer
     *
     * @param minutesPerKilometer the pace expressed in minutes per kilometer
     * @return a new Speed from a pace expressed in minutes per kilometer
     */
    public static Speed fromMinutesPerKilometer(double minutesPerKilometer) {
        return new Speed(convertMinutesPerKilometerToMetersPerSecond(minutesPerKilometer));
    }

    /**
     * Factory function to convert from a pace in minutes per mile to a Speed
     *
     * @param minutesPerMile The desired pace expressed in minutes per mile
     * @return a new Speed with the equivalent of the specified pace in minutes per mile
     */
    public static Speed fromMinutesPerMile(double minutesPerMile) {
        return new Speed(convertMinutesPerMileToMetersPerSecond(minutesPerMile));
    }

    /* ====================================================================================== */

    private final double metersPerSecond;

    private Speed(double metersPerSecond) {
        this.metersPerSecond = metersPerSecond;
    }

    /**
     * @return the number of kilometers per hour represented by <code>this</code> object
     */
    public double asKilometersPerHour() {
        return convertMetersPerSecondToKilometersPerHour(metersPerSecond);
    }

    /**
     * @return the number of meters per second represented by <code>this</code> object
     */
    public double asMetersPerSecond() {
        return metersPerSecond;
    }

    public double asMetersPerMinute() {
        return metersPerSecond * 60.0;
    }

    public double asMilesPerHour() {
        return convertMetersPerSecondToMilesPerHour(metersPerSecond);
    }

    public double asMinutesPerKilometer() {
        // 99.999 caps the pace for a stationary or very slow speed, so the result is at most
        // 99.999 minutes.
        return convertMetersPerSecondToMinutesPerKilometer(metersPerSecond, 99.999);
    }

    public double asMinutesPerMile() {
        return convertMetersPerSecondToMinutesPerMile(metersPerSecond, 99.999);
    }

    public double asMps() { // convenience alias
        return metersPerSecond;
    }

    public TimePeriod asTimePeriodPerKilometer() {
        // TimePeriod.fromMinutes truncates to whole milliseconds.
        return TimePeriod.fromMinutes(asMinutesPerKilometer());
    }

    public TimePeriod asTimePeriodPerMile() {
        return TimePeriod.fromMinutes(asMinutesPerMile());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;

        Speed other = (Speed)obj;
        // Same bit-level equality as Power, so NaN equals NaN and 0.0 differs from -0.0.
        if (Double.doubleToLongBits(metersPerSecond) != Double.doubleToLongBits(other.metersPerSecond)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        long temp;
        temp = Double.doubleToLongBits(metersPerSecond);
        result = prime * result + (int)(temp ^ (temp >>> 32));
        return result;
    }

    /**
     * @return true if the speed is less than zero
     */
    public boolean isNegative() {
        return (metersPerSecond < 0.0);
    }

    /**
     * @return true if the speed is greater than zero
     */
    public boolean isPositive() {
        return (metersPerSecond > 0.0);
    }

    /**
     * @return true if the speed is zero
     */
    public boolean isZero() {
        return (metersPerSecond == 0.0);
    }

    /**
     * @return a <code>String</code> describing our speed in meters per second
     */
    @Override
    public String toString() {
        return decimalFormat.format(metersPerSecond) + " mps";
    }

    /**
     * @deprecated
     * for logging
     */
    @Deprecated
    public String toString(String tag ) {
        StringBuilder sb = new StringBuilder();
        // Each unit is on its own line prefixed by tag. The last line has no trailing newline.
        sb.append( tag ).append( " asKilometersPerHour ").append( asKilometersPerHour() ).append("\n");
        sb.append( tag ).append( " asMetersPerSecond ").append( asMetersPerSecond() ).append("\n");
        sb.append( tag ).append( " asMilesPerHour ").append( asMilesPerHour() ).append("\n");
        sb.append( tag ).append( " asMinutesPerKilometer ").append( asMinutesPerKilometer() ).append("\n");
        sb.append( tag ).append( " asMinutesPerMile ").append( asMinutesPerMile() );
        return sb.toString();
    }

    /**
     * Speed as a string in various units
     * This is a crude implementation of a formatting engine.  It replaces specific tokens with the equivalent speed in various units.
     *   There could be a case where we just call format(String formatString) and we use the tokens specific the formatString to determine which units to calc.
     *    Only limited usecases at this time, so we just calculate all the needed speed and then replace individual tokens
     */
    public String format(String formatString) {
        return formatMetersPerSecond( this, formatString );
    }
    public static String formatMetersPerSecond( Speed mps, String formatString    ) {
        double kph = mps.asKilometersPerHour();
        double mph = mps.asMilesPerHour();
        double _mps  = mps.asMetersPerSecond();

        String ret = formatString;
        // Tokens match literally, case included. The "0" forms truncate toward zero while the
        // others round, so 9.99 gives "9" for [MPS0] but "10.0" for [MPS1]. Locale.US keeps "." as
        // the decimal separator.
        ret = ret.replace( "[MPS0]", String.format( Locale.US, "%d", (int)_mps) );
        ret = ret.replace( "[MPS1]", String.format( Locale.US, "%.1f", _mps ) );
        ret = ret.replace( "[MPS2]", String.format( Locale.US, "%.2f", _mps ) );

        ret = ret.replace( "[KPH0]", String.format ( Locale.US, "%d", (int) kph ) );
        ret = ret.replace( "[KPH1]", String.format( Locale.US, "%.1f", kph ) );
        ret = ret.replace( "[KPH2]", String.format( Locale.US, "%.2f", kph ) );

        ret = ret.replace( "[MPH0]", String.format( Locale.US, "%d", (int)mph ) );
        ret = ret.replace( "[MPH1]", String.format(Locale.US, "%.1f", mph ) );
        ret = ret.replace( "[MPH2]", String.format(Locale.US, "%.2f", mph ) );

        return ret;
    }
    /* ====================================================================================== */

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(Speed other) {
        // Double.compare agrees with the bit-level equals, so compareTo is consistent with equals.
        return Double.compare(metersPerSecond, other.metersPerSecond);
    }

}
