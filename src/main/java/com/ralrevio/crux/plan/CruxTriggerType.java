/*
 * Kinds of input pushed to the native plan engine through CruxPlanManager.setValue, which passes
 * getCode() across. The codes leave gaps (1 and 3 are unused), so conversions must go through
 * getCode and fromCode rather than ordinal; unknown codes give null or the default.
 */
package com.ralrevio.crux.plan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public enum CruxTriggerType {
    NONE(0),

    MESG_DURATION_SEC(2),
    MESG_DISTANCE_M(4),

    ACTIVE(5),

    DELTA_DURATION_SEC(6),
    DELTA_DISTANCE_M(7);

    @NonNull
    public static final CruxTriggerType[] VALUES = CruxTriggerType.values();

    private final int code;

    CruxTriggerType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    @NonNull
    public static CruxTriggerType fromCode(int code, @NonNull CruxTriggerType def) {
        CruxTriggerType rtn = fromCode(code);
        return (rtn != null) ? rtn : def;
    }

    @Nullable
    public static CruxTriggerType fromCode(int code) {
        for (CruxTriggerType type : VALUES) {
            if (type.getCode() == code) {
                return type;
            }
        }
        return null;
    }
}
