package com.ralrevio.common.datatypes;

/**
 * Stored only in degrees Celsius. Fahrenheit is converted on each call, and equality is by
 * identity because equals is not overridden.
 */
public class Temperature {


    public static double convertDegreesCelciusToFahrenheit(double c) {
        // 100 °C gives 212 °F, and -40 is the same in both scales.
        return c*9.0/5.0+32;
    }

    public static double convertDegreesFahrenheitToCelcius(double f) {
        // 212 °F gives 100 °C.
        return (f - 32)*5.0/9.0;
    }

    /**
     * Static factory method to create a new Temperature from a value expressed in degrees Celcius
     * @param degreesCelcius The number of degrees Celcius
     * @return a new Temperature with a value expressed in degrees Celcius
     */
    public static Temperature fromDegreesCelcius(double degreesCelcius) {
        return new Temperature(degreesCelcius);
    }

    /**
     * Static factory method to create a new Temperature from a value expressed in degrees Fahrenheit
     * @param degreesFahrenheit The number of degrees Fahrenheit
     * @return a new Temperature with a value expressed in degrees Fahrenheit
     */
    public static Temperature fromDegreesFahrenheit(double degreesFahrenheit) {
        // The stored value is Celsius, so asDegreesFahrenheit may differ from the input by
        // floating-point rounding.
        double degreesCelcius = convertDegreesFahrenheitToCelcius(degreesFahrenheit);
        return new Temperature(degreesCelcius);
    }

    /* ====================================================================================== */

    private final double degreesCelcius;

    private Temperature(double degreesCelcius) {
        this.degreesCelcius = degreesCelcius;
    }
    
    public double asDegreesCelcius() {
        return degreesCelcius;
    }

    public double asDegreesFahrenheit() {
        return convertDegreesCelciusToFahrenheit(degreesCelcius);
    }

    @Override
    public String toString() {
        return "Temperature [degreesCelcius=" + degreesCelcius + "]";
    } 
    
}
