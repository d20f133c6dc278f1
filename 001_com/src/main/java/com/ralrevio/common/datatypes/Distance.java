package com.ralrevio.common.datatypes;

import java.text.DecimalFormat;
import java.util.Locale;

/**
 * An immutable class that can hold a distance measurement.
 */
public class Distance implements Comparable<Distance> {
    
    /**
     * Immutable and stored in meters. add and subtract return new instances.
     */
    public static final Distance ZERO = Distance.fromMeters(0);
    
    /**
     * At most one decimal, trailing zeros dropped: 3.0 gives "3", 2.50 gives "2.5". Uses the
     * default locale and HALF_EVEN rounding, so 0.25 gives "0.2".
     */
    private static final DecimalFormat shortFormat = new DecimalFormat("##.#");
    
    /**
     * Same as shortFormat but with up to two decimals: 12.30 gives "12.3".
     */
    private static final DecimalFormat mediumFormat = new DecimalFormat("##.##");

    /**
     * Always two decimals, and zero prints as ".00".
     */
    private static final DecimalFormat defaultFormat = new DecimalFormat("#.00");
    
    private final double meters;
    
    private Distance(double meters) {
        this.meters = meters;
    }
    
    public Distance add(Distance summand) {
        return Distance.fromMeters(this.meters + summand.meters);    
    }

    /**
     * @return the distance measurement in cm
     */
    public double asCentimeters() {
        return convertMetersToCentimeters(meters);
    }
    
    /**
     * @return the distance measurement in feet
     */
    public double asFeet() {
        return convertMetersToFeet(meters);
    }

	/**
	 * @return the distance measurement in km
	 */    
    public double asKilometers() {
        return convertMetersToKilometers(meters);
    }
	
	/**
	 * @return the distance measurement in meters
	 */    
    public double asMeters() {
        return meters;
    }
    
    /**
     * @return the distance measurement in miles
     */
    public double asMiles() {
        return convertMetersToMiles(meters);
    }
    
    public double asMillimeters() {
        return convertMetersToMillimeters(meters);
    }

	/**
	 * Double.compare puts -0.0 before 0.0 and NaN last, matching equals.
	 */
	@Override
	public int compareTo(Distance another) {
		return Double.compare(this.meters, another.meters);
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
        if (Double.doubleToLongBits(meters) != Double
                .doubleToLongBits(other.meters))
            return false;
        return true;
    }

    /**
     * This method formats the distance measurement, replacing the following values:
     * [KM0], [KM1], [KM2], [M0], [M1], [M2], [KM1-], [KM2-], [M1-], [M2-],
     * [MI0], [MI1], [MI2], [MI1-], [MI2-] with the distance value in the appropriate units and number of decimal places.
     * The values ending in "-" show at most one or two decimal places and drop trailing zeros.
     * @param format pattern for the replacement values, i.e. "My Display: [KM1-] km"
     * @return the formatted String
     */
    public String format(String format) {
        return formatMeters(this, format);
    }
    
	public String formatKm(String formatAboveKm, String formatBelowKm) {
		// Exactly 1000 m already uses formatAboveKm.
		if (meters >= 1000) {
			return formatMeters(this, formatAboveKm);
		} else {
			return formatMeters(this, formatBelowKm);
		}
	}
    
	public String formatMile(String formatAboveMile, String formatBelowMile) {
		// The threshold is 1609.344 m, inclusive.
		if (meters >= convertMilesToMeters(1)) {
			return formatMeters(this, formatAboveMile);
		} else {
			return formatMeters(this, formatBelowMile);
		}
	}
	
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        long temp;
        temp = Double.doubleToLongBits(meters);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        return result;
    }
    
	public boolean isPositive() {
		// Zero is not positive.
		return meters > 0;
	}
    
    public Distance subtract(Distance subtrahend) {
        return Distance.fromMeters(this.meters - subtrahend.meters);
    }
    
    @Override
    public String toString() {
        return defaultFormat.format(meters) + " meters";
    }

    /**
     * 2.54 cm per inch exactly.
     */
    public static double convertCentimetersToInches(double centimeters) {
        double inches = centimeters / 2.54d;
        return inches;
    }
    
    /**
     * @param centimeters
     * @return the distance measurement in meters
     */
    public static double convertCentimetersToMeters(double centimeters) {
        double meters = centimeters / 100;
        return meters;
    }

	public static double convertKilometersToMeters(double kilometers) {
		double meters = kilometers * 1000;
		return meters;
	}

	/**
	 * @param meters
	 * @return the distance measurement in centimeters
	 */
	public static double convertMetersToCentimeters(double meters) {
		return meters * 100;
	}

	/**
	 * @param meters
	 * @return the distance measurement in feet
	 */
	public static double convertMetersToFeet(double meters) {
	    // Approximate factor: 1 m gives 3.2808399 ft.
	    return meters * 3.2808399d;
	}

	/**
	 * @param meters
	 * @return the distance measurement in km
	 */
	public static double convertMetersToKilometers(double meters) {
		return meters / 1000;
	}

	/**
	 * @param meters
	 * @return the distance measurement in miles
	 */
	public static double convertMetersToMiles(double meters) {
		// One international mile is exactly 1609.344 m.
		return meters / 1609.344d;
	}

	/**
	 * @param meters
	 * @return the distance measurement in millimeters
	 */
	public static double convertMetersToMillimeters(double meters) {
		return meters * 1000;
	}

	public static double convertMilesToMeters(double miles) {
		double meters = miles * 1609.344d;
		return meters;
	}

	/**
	 * @param millimeters
	 * @return the distance measurement in meters
	 */
	public static double convertMillimetersToMeters(double millimeters) {
 		return millimeters / 1000;
	}

	public static double convertsInchesToCentimeter(double inches) {
		double cm = inches * 2.54;
		return cm;
	}

	/**
     * This method formats the distance measurement, replacing the following values:
     * [KM0], [KM1], [KM2], [M0], [M1], [M2], [KM1-], [KM2-], [M1-], [M2-],
     * [MI0], [MI1], [MI2], [MI1-], [MI2-] with the distance value in the appropriate units
     * and number of decimal places.
     * The values ending in "-" show at most one or two decimal places and drop trailing zeros.
     * @param value the measurement to be formatted
     * @param format pattern for the replacement values, i.e. "My Display: [KM1-] km"
     * @return the formatted String
     */
    public static String formatMeters(Distance value, String format) {
        // The tokens are bracketed and none is a substring of another, so the replacement order
        // does not change the result.
        double km = value.asKilometers();
        double miles = value.asMiles();
        double meters = value.asMeters();
        
        // Fixed number of decimal places
        format = format.replace("[M0]", String.format(Locale.US, "%d", (int) meters));
        // Locale.US always yields a '.' decimal point. The "-" tokens below follow the default
        // locale instead.
        format = format.replace("[M1]", String.format(Locale.US, "%.1f", meters));
        format = format.replace("[M2]", String.format(Locale.US, "%.2f", meters));
        
        format = format.replace("[KM0]", String.format(Locale.US, "%d", (int) km));
        format = format.replace("[KM1]", String.format(Locale.US, "%.1f", km));
        format = format.replace("[KM2]", String.format(Locale.US, "%.2f", km));
        
        format = format.replace("[MI0]", String.format(Locale.US, "%d", (int) miles));
        format = format.replace("[MI1]", String.format(Locale.US, "%.1f", miles));
        format = format.replace("[MI2]", String.format(Locale.US, "%.2f", miles));
        
        // At most one or two decimal places, without trailing zeros
        format = format.replace("[M1-]", shortFormat.format(meters));
        format = format.replace("[M2-]", mediumFormat.format(meters));

        format = format.replace("[KM1-]", shortFormat.format(km));
        format = format.replace("[KM2-]", mediumFormat.format(km));

        format = format.replace("[MI1-]", shortFormat.format(miles));
        format = format.replace("[MI2-]", mediumFormat.format(miles));

        return format;
    }

	/**
	 * Specifies a distance measurement in centimeters
	 * @param centimeters
	 * @return the distance
	 */
    public static Distance fromCentimeters(double centimeters) {
        return new Distance(Distance.convertCentimetersToMeters(centimeters));
    }
    
	/**
	 * Specifies a distance measurement in kilometers
	 * @param kilometers
	 * @return the distance
	 */
    public static Distance fromKilometers(double kilometers) {
        return new Distance(Distance.convertKilometersToMeters(kilometers));
    }

	/**
	 * Specifies a distance measurement in meters
	 * @param meters
	 * @return the distance
	 */
    public static Distance fromMeters(double meters) {
        return new Distance(meters);
    }

	/**
	 * Specifies a distance measurement in miles
	 * @param miles
	 * @return the distance
	 */
    public static Distance fromMiles(double miles) {
        return new Distance(Distance.convertMilesToMeters(miles));
    }

	/**
	 * Specifies a distance measurement in millimeters
	 * @param millimeters
	 * @return the distance
	 */
    public static Distance fromMillimeters(double millimeters) {
        return new Distance(Distance.convertMillimetersToMeters(millimeters));
    }

	/**
	 * Specifies a distance measurement, from a speed measurement travelled over a given time period
	 * @param speed
	 * @param time period
	 * @return the distance
	 */
	public static Distance fromSpeed(Speed speed, TimePeriod time) {
		// Meters per second times seconds: 5 m/s over 60 s gives 300 m.
		return Distance.fromMeters(speed.asMetersPerSecond() * time.asSeconds());
	}

}
