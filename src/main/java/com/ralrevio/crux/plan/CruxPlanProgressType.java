/*
 * Enumerates how progress through a plan is measured, each with an explicit int code.
 * CruxPlanManager reads the native PROGRESS_TYPE action value and maps it through fromCode with
 * NONE as the fallback. fromCode scans VALUES and gives null, or the default, for unknown codes.
 */
package com.ralrevio.crux.plan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public enum CruxPlanProgressType {
    DURATION(1),
    DISTANCE(2),
    NONE(0),
    MIXED(3);


    @NonNull
    public static final CruxPlanProgressType[] VALUES = CruxPlanProgressType.values();

    private final int code;

    CruxPlanProgressType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * True only for DISTANCE; MIXED also returns false.
     */
    public boolean isDistance() {
        return this == DISTANCE;
    }

    @NonNull
    public static CruxPlanProgressType fromCode(int code, @NonNull CruxPlanProgressType def) {
        CruxPlanProgressType rtn = fromCode(code);
        return (rtn != null) ? rtn : def;
    }

    @Nullable
    public static CruxPlanProgressType fromCode(int code) {
        for (CruxPlanProgressType type : VALUES) {
            if (type.getCode() == code) {
                return type;
            }
        }
        return null;
    }
}
