package com.ralrevio.common.datatypes;

import androidx.annotation.NonNull;

import java.text.DecimalFormat;
import java.util.Locale;

/**
 * Represents a speed.
 * <p/>
 * The Speed is stored internally as meters per second (mps).
 * <p/>
 * Each unit can be accessed again via its asUnit method.
 * <p/>
 * Included are methods for converting between and creating different Speed units.
 * <p/>
 * Stand alone static convert methods are provided for data that is already unboxed as doubles.
 */
public class Speed implements Comparable<Speed> {

    /**
     * Shared immutable instance. isZero() is also true for -0.0, but equals() matches only +0.0.
     */
    public final static Speed ZERO = fromMetersPerSecond(0);

    private static final DecimalFormat sDecimalFormat = new DecimalFormat("#.00");

    private final double metersPerSecond;    // internal representation

    //------------------------------------------------------------------
    // Constructors
    //------------------------------------------------------------------

    private Speed(double metersPerSecond) {
        this.metersPerSecond = metersPerSecond;
    }

    //------------------------------------------------------------------
    // As Methods
    //------------------------------------------------------------------

    public double asFeetPerMinute() {
        // Uses 3.2808399 feet per meter and 60 seconds per minute, so 1 m/s is about 196.85
        // ft/min.
        return metersPerSecond * 60 * 3.2808399d;
    }

    public double asKilometersPerHour() {
        return mps_to_kph(metersPerSecond);
    }

    public double asKph() {
        return mps_to_kph(metersPerSecond);
    }

    public double asMetersPerMinute() {
        return metersPerSecond * 60;
    }

    public double asMetersPerSecond() {
        return metersPerSecond;
    }

    public double asMilesPerHour() {
        return mps_to_mph(metersPerSecond);
    }

    public double asMinutesPerKilometer() {
        // Pace is capped at 99.999 minutes. Zero speed also returns the cap, so a stopped speed
        // never divides by zero.
        return Speed.convertMetersPerSecondToMinutesPerKilometer(metersPerSecond, 99.999);
    }

    public double asMinutesPerMile() {
        return Speed.convertMetersPerSecondToMinutesPerMile(metersPerSecond, 99.999);
    }

    public double asMph() {
        return mps_to_mph(metersPerSecond);
    }

    public double asMps() {
        return metersPerSecond;
    }

    /**
     * Keeps the 99.999-minute cap, so zero speed gives a period of 99.999 minutes.
     */
    public TimePeriod asTimePeriodPerKilometer() {
        return TimePeriod.fromMinutes(asMinutesPerKilometer());
    }

    public TimePeriod asTimePeriodPerMile() {
        return TimePeriod.fromMinutes(asMinutesPerMile());
    }

    @Override
    public int compareTo(@NonNull Speed another) {
        return Double.compare(metersPerSecond, another.metersPerSecond);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Speed other = (Speed) obj;
        // Comparing bits makes NaN equal to NaN and 0.0 unequal to -0.0, which keeps equals()
        // consistent with hashCode() and compareTo().
        if (Double.doubleToLongBits(metersPerSecond) != Double.doubleToLongBits(other.metersPerSecond))
            return false;
        return true;
    }

    /**
     * Allows formatting any Speed into customizable user defined strings.
     * <p/>
     * Keys are substituted with the formatted speed value.
     * <p/>
     * Unit conversion and rounding are handled automatically.
     * <p/>
     * There are 9 current keys:
     * <ul>
     * <li>[KPH0] kilometers per hour (0 places)</li>
     * <li>[KPH1] kilometers per hour (1 place)</li>
     * <li>[KPH2] kilometers per hour (2 places)</li>
     * <li>[MPS0] meters per second (0 places)</li>
     * <li>[MPS1] meters per second (1 place)</li>
     * <li>[MPS2] meters per second (2 places)</li>
     * <li>[MPH0] miles per hour (0 places)</li>
     * <li>[MPH1] miles per hour (1 place)</li>
     * <li>[MPH2] miles per hour (2 places)</li>
     * </ul>
     * Other characters are left unchanged and unmodified.
     * <p/>
     * <tt>speed.format("[KPH0] kilometers per hour")</tt> -> "40 kilometers per hour"
     * <p/>
     * <tt>speed.format("[KPH2] kilometers per hour")</tt> -> "40.00 kilometers per hour"
     * <p/>
     * <tt>speed.format("[MPH1] mph")</tt> -> "24.9 mph"
     * <p/>
     * <tt>speed.format("[MPH0] mph")</tt> -> "24 mph"
     *
     * @param format String containing at least one key in any order.
     * @return the reformatted string.
     */
    public String format(@NonNull String format) {
        return formatMetersPerSecond(this, format);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        long temp;
        temp = Double.doubleToLongBits(this.metersPerSecond);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    public boolean isNegative() {
        return metersPerSecond < 0;
    }

    public boolean isPositive() {
        return metersPerSecond > 0;
    }

    public boolean isZero() {
        return metersPerSecond == 0;
    }

    @Override
    public String toString() {
        // DecimalFormat is not thread-safe, so the shared instance is locked while it formats.
        synchronized (sDecimalFormat) {
            return sDecimalFormat.format(metersPerSecond) + " mps";
        }
    }

    /**
     * Creates a string displaying all values.
     */
    @Deprecated
    public String toString(String tag) {
        return tag + " asKilometersPerHour " + asKilometersPerHour() + "\n" +
                tag + " asMetersPerSecond " + asMetersPerSecond() + "\n" +
                tag + " asMilesPerHour " + asMilesPerHour() + "\n" +
                tag + " asMinutesPerKilometer " + asMinutesPerKilometer() + "\n" +
                tag + " asMinutesPerMile " + asMinutesPerMile();
    }

    //------------------------------------------------------------------
    // Stand alone unit conversion static methods
    //------------------------------------------------------------------

    @Deprecated
    public static double convertKilometersPerHourToMilesPerHour(double kilometersPerHour) {
        return kilometersPerHour * 0.621371;
    }

    @Deprecated
    public static double convertMetersPerSecondToKilometersPerHour(double metersPerSecond) {
        return metersPerSecond * 3.6;
    }

    @Deprecated
    public static double convertMetersPerSecondToMilesPerHour(double metersPerSecond) {
        return metersPerSecond * 2.23693629;
    }

    /**
     * 16.6667 is 1000 m / 60 s, so min/km = 16.6667 / m/s: 5 m/s gives 3.33 min/km. Zero returns
     * maxMins. A negative speed loses its sign, and the result never exceeds maxMins.
     */
    public static double convertMetersPerSecondToMinutesPerKilometer(double metersPerSecond, double maxMins) {
        if (metersPerSecond == 0)
            return maxMins;
        return Math.min(maxMins, 16.6667 / Math.abs(metersPerSecond));
    }

    /**
     * 26.8224 is 1609.344 m / 60 s, so 4.47 m/s gives 6.0 min/mile. Zero and negative speeds
     * follow the same rules as the per-kilometer version.
     */
    public static double convertMetersPerSecondToMinutesPerMile(double metersPerSecond, double maxMins) {
        if (metersPerSecond == 0)
            return maxMins;
        return Math.min(maxMins, 26.8224 / Math.abs(metersPerSecond));
    }

    @Deprecated
    public static double convertMilesPerHourToKilometersPerHour(double milesPerHour) {
        return milesPerHour * 1.60934;
    }

    @Deprecated
    public static double convertMilesPerHourToMetersPerSecond(double milesPerHour) {
        return milesPerHour / 2.23693629;
    }

    /**
     * The division is done in double, so a zero pace gives Infinity instead of throwing.
     */
    public static double convertMinutesPerKilometerToMetersPerSecond(double minutesPerKilometer) {
        return 16.6667 / minutesPerKilometer;
    }

    public static double convertMinutesPerMileToMetersPerSecond(double minutesPerMile) {
        return 26.8224 / minutesPerMile;
    }

    @NonNull
    public static String formatMetersPerSecond(@NonNull Speed speed, @NonNull String format) {
        // Each unit is converted once, then every occurrence of each key is replaced. The keys
        // never overlap, so the order of replacement does not change the result.
        final double kph = speed.asKilometersPerHour();
        final double mph = speed.asMilesPerHour();
        final double mps = speed.asMetersPerSecond();

        // The *0 keys truncate with an int cast instead of rounding, so 24.9 becomes "24". The *1
        // and *2 keys round. Locale.US keeps '.' as the decimal separator whatever the device
        // locale.
        format = format.replace("[MPS0]", String.format(Locale.US, "%d", (int) mps));
        format = format.replace("[MPS1]", String.format(Locale.US, "%.1f", mps));
        format = format.replace("[MPS2]", String.format(Locale.US, "%.2f", mps));

        format = format.replace("[KPH0]", String.format(Locale.US, "%d", (int) kph));
        format = format.replace("[KPH1]", String.format(Locale.US, "%.1f", kph));
        format = format.replace("[KPH2]", String.format(Locale.US, "%.2f", kph));

        format = format.replace("[MPH0]", String.format(Locale.US, "%d", (int) mph));
        format = format.replace("[MPH1]", String.format(Locale.US, "%.1f", mph));
        format = format.replace("[MPH2]", String.format(Locale.US, "%.2f", mph));

        return format;
    }

    //------------------------------------------------------------------
    // Static Creation Methods
    //------------------------------------------------------------------

    /**
     * Creates a Speed from an AngularSpeed and circumference.
     * <p/>
     * NB: AngularSpeed is not unboxed.
     */
    @NonNull
    public static Speed fromAngularSpeed(@NonNull AngularSpeed angularSpeed, @NonNull Circle circle) {
        final double circumferenceM = circle.getCircumference().asMeters();
        final double angularSpeedRpm = angularSpeed.asRevolutionsPerMinute();
        return fromAngularSpeed(angularSpeedRpm, circumferenceM);
    }

    /**
     * Creates a Speed from an rpm (angular speed) and circumference.
     *
     * @param angularSpeedRpm angular speed in revolutions per minute
     * @param circumferenceM  circumference in meters
     */
    @NonNull
    public static Speed fromAngularSpeed(double angularSpeedRpm, double circumferenceM) {
        // rpm times circumference gives meters per minute: 300 rpm on a 2.1 m wheel is 630 m/min,
        // or 10.5 m/s.
        double metersPerMinute = circumferenceM * angularSpeedRpm;
        return fromMetersPerMinute(metersPerMinute);
    }

    /**
     * Creates a Speed from a Distance and a TimePeriod.
     * <p/>
     * NB: Both Distance and TimePeriod are not unboxed.
     */
    @NonNull
    public static Speed fromDistance(@NonNull Distance distance, @NonNull TimePeriod time) {
        double mps = distance.asMeters() / time.asSeconds();
        return new Speed(mps);
    }

    @NonNull
    public static Speed fromKilometersPerHour(double kilometersPerHour) {
        return new Speed(kph_to_mps(kilometersPerHour));
    }

    @NonNull
    public static Speed fromKph(double kilometersPerHour) {
        return new Speed(kph_to_mps(kilometersPerHour));
    }

    @NonNull
    public static Speed fromMetersPerMinute(double metersPerMinute) {
        double metersPerSecond = metersPerMinute / 60.0;
        return new Speed(metersPerSecond);
    }

    @NonNull
    public static Speed fromMetersPerSecond(double metersPerSecond) {
        return new Speed(metersPerSecond);
    }

    @NonNull
    public static Speed fromMilesPerHour(double milesPerHour) {
        return new Speed(mph_to_mps(milesPerHour));
    }

    /**
     * Creates a Speed from minutes per kilometer.
     * Examples: 3.5 min/km is 4.76 m/s; 7.5 min/km is 2.22 m/s
     */
    @NonNull
    public static Speed fromMinutesPerKilometer(double minutesPerKilometer) {
        return new Speed(convertMinutesPerKilometerToMetersPerSecond(minutesPerKilometer));
    }

    /**
     * Creates a Speed from minutes per mile.
     * Examples: 6 min / mile is 4.47 m/s; 10 min / mile is 2.68 m/s
     */
    @NonNull
    public static Speed fromMinutesPerMile(double minutesPerMile) {
        return new Speed(convertMinutesPerMileToMetersPerSecond(minutesPerMile));
    }

    @NonNull
    public static Speed fromMph(double milesPerHour) {
        return new Speed(mph_to_mps(milesPerHour));
    }

    @NonNull
    public static Speed fromMps(double metersPerSecond) {
        return new Speed(metersPerSecond);
    }

    /**
     * 0.621371 and 1.60934 are rounded separately, so converting 100 kph to mph and back gives
     * 99.9997, not exactly 100.
     */
    public static double kph_to_mph(double kph) {
        return kph * 0.621371;
    }

    /**
     * 3.6 km/h per m/s, so 36 km/h is 10 m/s.
     */
    public static double kph_to_mps(double kph) {
        return kph / 3.6;
    }

    public static double mph_to_kph(double mph) {
        return mph * 1.60934;
    }

    /**
     * Uses the same 2.23693629 factor as mps_to_mph, so a round trip through mph changes the value
     * only by floating-point rounding.
     */
    public static double mph_to_mps(double mph) {
        return mph / 2.23693629;
    }

    public static double mps_to_kph(double mps) {
        return mps * 3.6;
    }

    public static double mps_to_mph(double mps) {
        return mps * 2.23693629;
    }

}
