/*
 * Stores a weight as one double in kilograms. Each factory converts its input to kilograms before
 * the private constructor keeps it, and each accessor converts back from that value, so hectograms
 * and pounds are always derived and never stored. No range check is made, so a negative value is
 * kept as given.
 */
package com.ralrevio.common.datatypes;

import androidx.annotation.NonNull;

/**
 * Helper class to represent a weight measurement.
 */
public class Weight {
    
    private final double kilograms;
    
    private Weight(double kilograms) {
        super();
        this.kilograms = kilograms;
    }

    public double asHg() {
        return kg_to_hg(kilograms);
    }
    
    public double asKg() {
        return kilograms;
    }

    public double asKilograms() {
        return kilograms;
    }

    public double asLbs() {
        return convertKgToLbs(kilograms);
    }

    @Override
    public String toString() {
        return "Weight [kilograms=" + kilograms + "]";
    }

    @Deprecated
    public static double convertKgToLbs(double kg) {
        return kg * 2.20462;
    }

    @Deprecated
    public static double convertLbsToKg(double lbs) {
        return lbs / 2.20462;
    }

    @NonNull
    public static Weight fromHg(double hg) {
        return new Weight(hg_to_kg(hg));
    }

    @NonNull
    public static Weight fromKg(double kg) {
        return new Weight(kg);
    }

    @NonNull
    public static Weight fromKilograms(double kilograms) {
        return new Weight(kilograms);
    }

    @NonNull
    public static Weight fromLbs(double lbs) {
        return new Weight(convertLbsToKg(lbs));
    }
    
    public static double hg_to_kg(double hg) {
        // Ten hectograms make a kilogram, so 25 hg gives 2.5 kg.
        return hg / 10;
    }
    
    public static double kg_to_hg(double kg) {
        return kg * 10;
    }
    
    public static double kg_to_lbs(double kg) {
        return kg * 2.20462;
    }

    public static double lbs_to_kg(double lbs) {
        return lbs / 2.20462;
    }
}
