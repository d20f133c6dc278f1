/*
 * Names the integer status codes returned by the native ERG/MRC plan conversion, from 0 for
 * SUCCESS up to 3 for NOT_A_PLAN. fromCode finds a constant by scanning VALUES, and the
 * two-argument form substitutes a caller-chosen default when no constant matches.
 */
package com.ralrevio.crux.plan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public enum CruxPlanErgMrcConversionResult {

    SUCCESS(0x00),
    FILE_ERROR(0x01),
    MEMORY_ALLOCATION_FAILED(0x02),
    NOT_A_PLAN(0x03);

    /**
     * VALUES is cached once because values() builds a new array on every call.
     */
    @NonNull
    public static final CruxPlanErgMrcConversionResult[] VALUES = CruxPlanErgMrcConversionResult.values();

    private final int code;

    private CruxPlanErgMrcConversionResult(int code) {
        this.code = code;
    }

    // -----------------------------------------------------------------------------------------
    // Misc
    // -----------------------------------------------------------------------------------------

    public int getCode() {
        return code;
    }

    public boolean success() {
        return this == SUCCESS;
    }

    // -----------------------------------------------------------------------------------------
    // Static lookup methods
    // -----------------------------------------------------------------------------------------

    @NonNull
    public static CruxPlanErgMrcConversionResult fromCode(int code, @NonNull CruxPlanErgMrcConversionResult def) {
        // For example, fromCode(7, FILE_ERROR) finds no constant with code 7 and returns
        // FILE_ERROR.
        CruxPlanErgMrcConversionResult value = fromCode(code);
        return value != null ? value : def;
    }

    @Nullable
    public static CruxPlanErgMrcConversionResult fromCode(int code) {
        // This is a linear scan that returns the first constant whose code matches. The codes here
        // are distinct, so at most one constant can match.
        for (CruxPlanErgMrcConversionResult value : VALUES) {
            if (value.code == code) {
                return value;
            }
        }
        return null;
    }

}
