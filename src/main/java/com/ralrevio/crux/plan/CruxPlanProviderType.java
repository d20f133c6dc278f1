/*
 * Identifies a plan's provider by integer code. CruxPlanManager parses this code from the name of
 * the folder holding a plan file, so the codes must match that folder naming. An unknown code
 * makes fromCode return null, and createCruxPlans then skips the file.
 */
package com.ralrevio.crux.plan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public enum CruxPlanProviderType {
    BUILT_IN_TESTS(0),
    TRAINING_PEAKS(1),
    TODAYS_PLAN(2),
    SD_FOLDER(3),
    SKY(4),
    WAHOO(5);


    @NonNull
    public static final CruxPlanProviderType[] VALUES = CruxPlanProviderType.values();

    private final int code;

    CruxPlanProviderType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    @NonNull
    public static CruxPlanProviderType fromCode(int code, @NonNull CruxPlanProviderType def) {
        CruxPlanProviderType rtn = fromCode(code);
        return (rtn != null) ? rtn : def;
    }

    @Nullable
    public static CruxPlanProviderType fromCode(int code) {
        for (CruxPlanProviderType type : VALUES) {
            if (type.getCode() == code) {
                return type;
            }
        }
        return null;
    }
}
