package com.ralrevio.common.datatypes;

import androidx.annotation.NonNull;

/**
 * Solves the single-layer barometric formula in either direction: elevation from pressure, or the
 * reference pressure from a known elevation.
 */
public class ElevationHelper {

    // This file takes the barometric formula and transforms it to solve for either elevation or standard pressure depending on what data is known.

    /**
     * Universal gas constant R* = 8.31432 N m / (mol degree)
     */
    private static final double R = 8.314320; // N m / (mol K)

    /**
     * Temperature Tb = 293.15 K
     */
    private static final double Tb = 293.15; // K

    /**
     * Temperature Lapse Rate L_b = -0.0065 degree C/m
     */
    private static final double Lb = -0.0065; // K / m

    /**
     * Acceleration due to gravity g0 = 9.8066 m/(s^2)
     */
    private static final double g0 = 9.8066; // m / s^2

    /**
     * Molar mass of the gas M = 0.0289644 kg / mol
     */
    private static final double M = 0.0289644; // kg / mol

    /**
     * -(R * Lb) / (g0 * M) = 0.1902642
     */
    private static final double A = 0.19026420658596457;

    /**
     * 1 / A
     */
    private static final double oneOverA = 5.255849315768088;

    /**
     * Lb / Tb = -2.2172949e-5
     */
    private static final double LbOverTb = -2.2172949002217295e-05;

    /**
     * Tb / Lb = -45100.
     */
    private static final double TbOverLb = -45100.0;

    @NonNull
    public static final Pressure DEFAULT_STD_PRESSURE = Pressure.fromNewtonPerMeterSquared(101325);

    /**
     * h = TbOverLb * ((P/P_b)^A - 1)
     */
    @NonNull
    public static Distance calcElevationFromPressure(@NonNull Pressure pressure) {
        return calcElevationFromPressure(pressure, DEFAULT_STD_PRESSURE);
    }

    /**
     * h = TbOverLb * ((P/P_b)^A - 1)
     */
    @NonNull
    public static Distance calcElevationFromPressure(@NonNull Pressure pressure, @NonNull Pressure standardPressure) {
        final double pressureNpM2 = pressure.asNewtonPerMeterSquared();
        final double standardPressureNpM2 = standardPressure.asNewtonPerMeterSquared();
        // With the default reference, 91192.5 N/m² (0.9 of it) gives 0.9^A ≈ 0.9802, so h ≈ -45100
        // × -0.0198 ≈ 895 m. Equal pressures give 0 m.
        final double elevationM = TbOverLb * (Math.pow(pressureNpM2 / standardPressureNpM2, A) - 1);
        return Distance.fromMeters(elevationM);
    }

    /**
     * P_b = P / (1 + Lb/Tb*h)^oneOverA
     */
    @NonNull
    public static Pressure calcStandardPressure(@NonNull Pressure pressure, @NonNull Distance elevation) {
        final double pressureNpM2 = pressure.asNewtonPerMeterSquared();
        final double elevationM = elevation.asMeters();
        // This inverts the elevation formula, so 101325 N/m² at 0 m returns 101325.
        final double standardPressureNpM2 = pressureNpM2 / Math.pow(1 + LbOverTb * elevationM, oneOverA);
        // Results at or below 1 N/m² fall back to the default, and so does NaN, which fails this
        // comparison. NaN arises once 1 + LbOverTb × h goes negative, above 45100 m.
        if (standardPressureNpM2 > 1) {
            return Pressure.fromNewtonPerMeterSquared(standardPressureNpM2);
        } else {
            return DEFAULT_STD_PRESSURE;
        }
    }
}
