/*
 * Names the integer status codes returned by the native FIT plan conversion. Here code 2 means
 * NOT_A_PLAN, whereas the same code means MEMORY_ALLOCATION_FAILED in the ERG/MRC result. fromCode
 * scans VALUES, and the two-argument form supplies a default for unknown codes.
 */
package com.ralrevio.crux.plan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public enum CruxPlanFitConversionResult {

    SUCCESS(0x00),
    FILE_ERROR(0x01),
    NOT_A_PLAN(0x02);

    @NonNull
    public static final CruxPlanFitConversionResult[] VALUES = CruxPlanFitConversionResult.values();

    private final int code;

    private CruxPlanFitConversionResult(int code) {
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
    public static CruxPlanFitConversionResult fromCode(int code, @NonNull CruxPlanFitConversionResult def) {
        // For example, fromCode(3, FILE_ERROR) matches no constant here and returns FILE_ERROR.
        CruxPlanFitConversionResult value = fromCode(code);
        return value != null ? value : def;
    }

    @Nullable
    public static CruxPlanFitConversionResult fromCode(int code) {
        // This is a linear scan that returns the first matching code, or null when there is none.
        for (CruxPlanFitConversionResult value : VALUES) {
            if (value.code == code) {
                return value;
            }
        }
        return null;
    }

}
