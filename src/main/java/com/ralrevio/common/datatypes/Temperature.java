package com.ralrevio.common.datatypes;

/**
 * Immutable. Celsius is the only stored unit, and Fahrenheit is recomputed on each request, so a
 * value made from Fahrenheit can differ from its input in the last bits.
 */
public class Temperature {

    private final double degreesCelcius;

    private Temperature(double degreesCelcius) {
        this.degreesCelcius = degreesCelcius;
    }

    /**
     * @return The temperature in degrees Celcius.
     */
    public double asDegreesCelcius() {
        return degreesCelcius;
    }

    /**
     * @return The temperature in degrees Fahrenheit.
     */
    public double asDegreesFahrenheit() {
        return convertDegreesCelciusToFahrenheit(degreesCelcius);
    }

/******************************************************************/
    /*
     * Public static functions for conversion between units
     */
    /******************************************************************/
    /**
     * @param degreesCelcius
     * @return The temperature in degrees Fahrenheit.
     */
    public static double convertDegreesCelciusToFahrenheit(double degreesCelcius) {
        // For example, 100 gives 212 and -40 gives -40.
        return ((degreesCelcius * 9) / 5) + 32;
    }

    /**
     * @param degreesFahrenheit
     * @return The temperature in degrees Celcius.
     */
    public static double convertDegreesFahrenheitToCelcius(double degreesFahrenheit) {
        // 5.0 / 9.0 keeps the factor in floating point; integer 5 / 9 would be 0. For example, 212
        // gives 100.
        return (degreesFahrenheit - 32) * (5.0 / 9.0);
    }

/******************************************************************/
    /*
     * Public static factory functions
     */
    /******************************************************************/

    /**
     * @param degreesCelcius
     * @return new {@link Temperature} object.
     */
    public static Temperature fromDegreesCelcius(double degreesCelcius) {
        return new Temperature(degreesCelcius);
    }

    /**
     * @param degreesFahrenheit
     * @return new {@link Temperature} object.
     */
    public static Temperature fromDegreesFahrenheit(double degreesFahrenheit) {
        // The value is converted once here, since only Celsius is kept.
        double degreesCelcius = convertDegreesFahrenheitToCelcius(degreesFahrenheit);
        return new Temperature(degreesCelcius);
    }

    @Override
    public String toString() {
        return "Temperature [degC=" + degreesCelcius + "]";
    }
}
