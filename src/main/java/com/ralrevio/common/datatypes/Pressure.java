/*
 * Immutable wrapper for a pressure in newtons per square metre, which callers can create only
 * through static factories because the constructor is private. Each unit has two names, and both
 * the short and long factory or getter read or write the same single field. Millibar values go
 * through the public static helpers, which scale by 100 in each direction. Those helpers can also
 * be called without creating an instance.
 */
package com.ralrevio.common.datatypes;

import java.text.DecimalFormat;

/**
 * The Pressure class is immutable.
 */
public class Pressure {

    // ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // SOURCES
    // ////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public static Pressure fromNewtonPerMeterSquared(double newtonPerMeterSquared) {
        return new Pressure(newtonPerMeterSquared);
    }

    public static Pressure fromNpM2(double npm2) {
        // This alias behaves the same as fromNewtonPerMeterSquared.
        return new Pressure(npm2);
    }

    public static Pressure fromMillibar(double millibar) {
        // For example, 1013.25 millibar is stored as 101325.0 N/m2.
        double npm2 = convertMillibarToNewtonPerMeterSquared(millibar);
        return new Pressure(npm2);
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // PROPERTIES
    // ////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public double asNewtonPerMeterSquared() {
        return newtonPerMeterSquared;
    }

    public double asNpM2() {
        return newtonPerMeterSquared;
    }

    public double asMillibar() {
        // The millibar value is computed on each call instead of being stored, so the one field
        // stays the only state.
        return convertNewtonPerMeterSquaredToMillibar(newtonPerMeterSquared);
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Object
    // ////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private final static DecimalFormat pressureFormat = new DecimalFormat("#.00");

    @Override
    public String toString() {
        // The output is always in N/m2, whichever factory built the object: 101325 prints as
        // "101325.00 N/m2".
        return pressureFormat.format(newtonPerMeterSquared) + " N/m2";
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // PRIVATE
    // ////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private final double newtonPerMeterSquared;

    private Pressure(double newtonPerMeterSquared) {
        // There is no validation, so any double, including negative or NaN values, is kept as
        // given.
        this.newtonPerMeterSquared = newtonPerMeterSquared;
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // CONVERSIONS
    // ////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public static double convertMillibarToNewtonPerMeterSquared(double millibar) {
        // One millibar is 100 newtons per square metre, so 5 millibar gives 500.0.
        return millibar * 100.0;
    }

    public static double convertNewtonPerMeterSquaredToMillibar(double newtonPerMeterSquared) {
        // This is the inverse of the millibar helper: 101325 N/m2 gives 1013.25 millibar.
        return newtonPerMeterSquared / 100.0;
    }

}
