/*
 * Wraps a length stored only as meters in an immutable value. Every factory converts its input to
 * meters once, and every as* getter converts back out through the static unit helpers, so all
 * conversions share one set of factors. Arithmetic and comparison work on the raw meter double.
 * Text output goes through formatMeters, which fills bracketed placeholder tokens in a caller's
 * template with the value in meters, kilometers, miles or feet; formatKm and formatMile first pick
 * one of two templates by size. The shared DecimalFormat instances are guarded by synchronizing on
 * each one, because DecimalFormat is not thread-safe.
 */
package com.ralrevio.common.datatypes;

import androidx.annotation.NonNull;

import java.text.DecimalFormat;
import java.util.Locale;

/**
 * Immutable.
 */
public class Distance implements Comparable<Distance> {

    /**
     * Static fields initialize in textual order, so ZERO is built before the DecimalFormat fields
     * at the end of the class; this works only because fromMeters and the constructor touch none
     * of them.
     */
    @NonNull
    public static final Distance ZERO = Distance.fromMeters(0);

    /**
     * No factory checks its input, so negative, infinite or NaN meters can be stored here.
     */
    private final double meters;

    private Distance(double meters) {
        this.meters = meters;
    }

    @NonNull
    public Distance add(@NonNull Distance other) {
        // Returns a new instance; neither operand changes.
        return Distance.fromMeters(meters + other.meters);
    }

    public double asCentimeters() {
        return Distance.m_to_cm(meters);
    }

    public double asCm() {
        return Distance.m_to_cm(meters);
    }

    public double asDecameters() {
        return meters / 1e1;
    }

    public double asFeet() {
        return Distance.m_to_ft(meters);
    }

    public double asFt() {
        return Distance.m_to_ft(meters);
    }

    public double asIn() {
        return Distance.m_to_in(meters);
    }

    public double asInches() {
        return Distance.m_to_in(meters);
    }

    public double asKilometers() {
        return Distance.m_to_km(meters);
    }

    public double asKm() {
        return Distance.m_to_km(meters);
    }

    public double asM() {
        return meters;
    }

    public double asMeters() {
        return meters;
    }

    public double asMi() {
        return Distance.m_to_mi(meters);
    }

    public double asMiles() {
        return Distance.m_to_mi(meters);
    }

    public double asMillimeters() {
        return Distance.m_to_mm(meters);
    }

    public double asMm() {
        return Distance.m_to_mm(meters);
    }

    @Override
    public int compareTo(@NonNull Distance another) {
        // Double.compare orders -0.0 below 0.0 and NaN above everything, which matches the
        // bit-level equality in equals.
        return Double.compare(meters, another.meters);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Distance other = (Distance) obj;
        // Comparing raw bits makes NaN equal to NaN and 0.0 unequal to -0.0, unlike ==, and keeps
        // equals consistent with hashCode and compareTo.
        if (Double.doubleToLongBits(meters) != Double.doubleToLongBits(other.meters))
            return false;
        return true;
    }

    public String format(@NonNull String format) {
        return Distance.formatMeters(this, format);
    }

    public String formatKm(@NonNull String formatAboveKm, @NonNull String formatBelowKm) {
        // The threshold is inclusive: 1000 m uses formatAboveKm, while 999.9 m uses formatBelowKm.
        if (meters >= 1e3) {
            return Distance.formatMeters(this, formatAboveKm);
        } else {
            return Distance.formatMeters(this, formatBelowKm);
        }
    }

    public String formatMile(@NonNull String formatAboveMile, @NonNull String formatBelowMile) {
        // Switches at exactly one mile, 1609.344 m; for example, 1609 m still takes
        // formatBelowMile.
        if (meters >= Distance.mi_to_m(1)) {
            return Distance.formatMeters(this, formatAboveMile);
        } else {
            return Distance.formatMeters(this, formatBelowMile);
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        long temp;
        temp = Double.doubleToLongBits(meters);
        // Folds the 64-bit pattern into an int the same way Double.hashCode does, so equal bit
        // patterns hash alike.
        result = prime * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    public boolean isPositive() {
        // Strict comparison: zero and NaN both yield false.
        return meters > 0;
    }

    @NonNull
    public Distance subtract(@NonNull Distance other) {
        // No clamping; subtracting a longer distance gives a negative result.
        return Distance.fromMeters(meters - other.meters);
    }

    @Override
    public String toString() {
        // DecimalFormat is not thread-safe, so the shared instance is locked while in use. The
        // '#.00' pattern always prints two decimals: 1500 m gives '1500.00 meters'.
        synchronized (DF2a) {
            return DF2a.format(meters) + " meters";
        }
    }

    public static double cm_to_in(double centimeters) {
        return centimeters / 2.54e0;
    }

    public static double cm_to_m(double centimeters) {
        return centimeters / 1e2;
    }

    /**
     * The deprecated convert* methods apply the same factors as the short-named helpers below;
     * convertInchesToMeters and convertMetersToInches delegate to those helpers directly.
     */
    @Deprecated
    public static double convertCentimetersToInches(double centimeters) {
        return centimeters / 2.54;
    }

    @Deprecated
    public static double convertCentimetersToMeters(double centimeters) {
        return centimeters / 1e2;
    }

    @Deprecated
    public static double convertInchesToCentimeters(double inches) {
        return inches * 2.54;
    }

    @Deprecated
    public static double convertInchesToMeters(double inches) {
        return Distance.in_to_m(inches);
    }

    @Deprecated
    public static double convertKilometersToMeters(double km) {
        return km * 1e3;
    }

    @Deprecated
    public static double convertMetersToCentimeters(double meters) {
        return meters * 1e2;
    }

    @Deprecated
    public static double convertMetersToFeet(double meters) {
        return meters * 3.2808399;
    }

    @Deprecated
    public static double convertMetersToInches(double meters) {
        return Distance.cm_to_in(meters * 1e2);
    }

    @Deprecated
    public static double convertMetersToKilometers(double meters) {
        return meters / 1e3;
    }

    @Deprecated
    public static double convertMetersToMiles(double meters) {
        return meters / 1609.344;
    }

    @Deprecated
    public static double convertMetersToMillimeters(double meters) {
        return meters * 1e3;
    }

    @Deprecated
    public static double convertMilesToMeters(double miles) {
        return miles * 1609.344;
    }

    @Deprecated
    public static double convertMillimetersToMeters(double millimeters) {
        return millimeters / 1e3;
    }

    @Deprecated
    public static double convertsInchesToCentimeter(double inches) {
        return inches * 2.54e0;
    }

    @NonNull
    public static String formatMeters(@NonNull Distance distance, @NonNull String format) {
        // All four unit values are computed up front, even if the template uses none of them.
        double km = distance.asKilometers();
        double mi = distance.asMiles();
        double meters = distance.asMeters();
        double ft = distance.asFeet();

        // Locale.US fixes '.' as the decimal separator for the [X0], [X1] and [X2] tokens. The 0
        // form truncates toward zero, so 1234.9 m gives '1234'. Tokens such as [M1] and [M1-]
        // differ before the closing bracket, so replacing one never touches the other.
        format = format.replace("[M0]", String.format(Locale.US, "%d", (int) meters));
        format = format.replace("[M1]", String.format(Locale.US, "%.1f", meters));
        format = format.replace("[M2]", String.format(Locale.US, "%.2f", meters));

        format = format.replace("[KM0]", String.format(Locale.US, "%d", (int) km));
        format = format.replace("[KM1]", String.format(Locale.US, "%.1f", km));
        format = format.replace("[KM2]", String.format(Locale.US, "%.2f", km));

        format = format.replace("[MI0]", String.format(Locale.US, "%d", (int) mi));
        format = format.replace("[MI1]", String.format(Locale.US, "%.1f", mi));
        format = format.replace("[MI2]", String.format(Locale.US, "%.2f", mi));

        format = format.replace("[FT0]", String.format(Locale.US, "%d", (int) ft));
        format = format.replace("[FT1]", String.format(Locale.US, "%.1f", ft));
        format = format.replace("[FT2]", String.format(Locale.US, "%.2f", ft));

        // The '-' tokens use DecimalFormat patterns that drop trailing zeros, so 12.0 km under
        // [KM1-] prints '12' and 12.5 km prints '12.5'. These formatters use the default locale's
        // separator, unlike the String.format tokens above.
        synchronized (DF1) {
            format = format.replace("[M1-]", DF1.format(meters));
            format = format.replace("[KM1-]", DF1.format(km));
            format = format.replace("[MI1-]", DF1.format(mi));
            format = format.replace("[FT1-]", DF1.format(ft));
        }

        synchronized (DF2) {
            format = format.replace("[M2-]", DF2.format(meters));
            format = format.replace("[KM2-]", DF2.format(km));
            format = format.replace("[MI2-]", DF2.format(mi));
            format = format.replace("[FT2-]", DF2.format(ft));
        }

        synchronized (DF3) {
            format = format.replace("[M3-]", DF3.format(meters));
            format = format.replace("[KM3-]", DF3.format(km));
            format = format.replace("[MI3-]", DF3.format(mi));
            format = format.replace("[FT3-]", DF3.format(ft));
        }

        return format;
    }

    @NonNull
    public static Distance fromCentimeters(double centimeters) {
        return new Distance(cm_to_m(centimeters));
    }

    @NonNull
    public static Distance fromCm(final double cm) {
        return new Distance(cm_to_m(cm));
    }

    @NonNull
    public static Distance fromDecameters(double decameters) {
        return new Distance(decameters * 1e1);
    }

    @NonNull
    public static Distance fromInches(double inches) {
        return new Distance(in_to_m(inches));
    }

    @NonNull
    public static Distance fromKilometers(double km) {
        return new Distance(km_to_m(km));
    }

    /**
     * An int argument resolves to this overload and widens to double inside km_to_m; 5 km becomes
     * 5000 m.
     */
    @NonNull
    public static Distance fromKm(final int km) {
        return new Distance(km_to_m(km));
    }

    @NonNull
    public static Distance fromKm(final double km) {
        return new Distance(km_to_m(km));
    }

    @NonNull
    public static Distance fromMeters(double meters) {
        return new Distance(meters);
    }

    public static Distance fromM(final double meters) {
        return new Distance(meters);
    }

    public static Distance fromMiles(double miles) {
        return new Distance(mi_to_m(miles));
    }

    @NonNull
    public static Distance fromMillimeters(double millimeters) {
        return new Distance(mm_to_m(millimeters));
    }

    @NonNull
    public static Distance fromMm(double millimeters) {
        return new Distance(mm_to_m(millimeters));
    }

    @NonNull
    public static Distance fromSpeed(@NonNull Speed speed, @NonNull TimePeriod period) {
        // Distance covered at constant speed: 5 m/s over 60 s gives 300 m.
        final double meters = speed.asMetersPerSecond() * period.asSeconds();
        return Distance.fromMeters(meters);
    }

    public static double in_to_cm(double inches) {
        return inches * 2.54e0;
    }

    public static double in_to_m(double inches) {
        // Converts through centimeters: 1 in becomes 2.54 cm, which becomes 0.0254 m.
        return Distance.cm_to_m(Distance.in_to_cm(inches));
    }

    public static double km_to_m(double km) {
        return km * 1e3;
    }

    public static double m_to_cm(double meters) {
        return meters * 1e2;
    }

    public static double m_to_ft(double meters) {
        return meters * 3.2808399;
    }

    public static double m_to_in(double meters) {
        // Takes the reverse path through centimeters: 1 m becomes 100 cm, which becomes about
        // 39.37 in.
        return Distance.cm_to_in(Distance.m_to_cm(meters));
    }

    public static double m_to_km(double meters) {
        return meters / 1e3;
    }

    public static double m_to_mi(double meters) {
        return meters / 1609.344;
    }

    public static double m_to_mm(double meters) {
        return meters * 1e3;
    }

    public static double mi_to_m(double miles) {
        return miles * 1609.344;
    }

    public static double mm_to_m(double millimeters) {
        return millimeters / 1e3;
    }

    /**
     * Shared formatters used by formatMeters and toString; each use must hold that instance's
     * lock.
     */
    @NonNull
    private static final DecimalFormat DF1 = new DecimalFormat("##.#");

    @NonNull
    private static final DecimalFormat DF2 = new DecimalFormat("##.##");

    @NonNull
    private static final DecimalFormat DF2a = new DecimalFormat("#.00");

    @NonNull
    private static final DecimalFormat DF3 = new DecimalFormat("##.###");
}
