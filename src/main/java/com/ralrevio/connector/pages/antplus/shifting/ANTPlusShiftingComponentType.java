/*
 * Maps the 4-bit component codes of an ANT+ shifting system to enum constants. Unlike the
 * page-type lookups, fromCode returns null for an unlisted code, so callers must check for null.
 */
package com.ralrevio.connector.pages.antplus.shifting;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * ANT+ shifting system component types.
 */
public enum ANTPlusShiftingComponentType {

    SYSTEM(0x0), FRONT_DERAILLEUR(0x1), REAR_DERAILLEUR(0x2), //
    LEFT_SHIFTER(0x3), RIGHT_SHIFTER(0x4), //
    EXTENSION_SHIFTER_ONE(0x5), LEFT_EXTENSION_SHIFTER_ONE(0x6), RIGHT_EXTENSION_SHIFTER_ONE(0x7), //
    EXTENSION_SHIFTER_TWO(0x8), LEFT_EXTENSION_SHIFTER_TWO(0x9), RIGHT_EXTENSION_SHIFTER_TWO(0xa), //
    UNKNOWN(0xf);

    @NonNull
    private static final ANTPlusShiftingComponentType[] VALUES = values();

    private final int mCode;

    ANTPlusShiftingComponentType(int code) {
        mCode = code;
    }

    @Nullable
    public static ANTPlusShiftingComponentType fromCode(int code) {
        // Linear scan over the cached constants, comparing mCode directly.
        for (ANTPlusShiftingComponentType value : VALUES) {
            if (value.mCode == code) {
                return value;
            }
        }

        // Codes 0xb to 0xe, or any value above 0xf, end here; 0xf matches UNKNOWN.
        return null;
    }

    public int getCode() {
        return mCode;
    }

}
