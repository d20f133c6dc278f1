/*
 * Two kinds with fixed integer codes; fromCode maps 0 and 1 back through an explicit switch and
 * returns null for any other code, so a new constant also needs a matching case there.
 */
package com.ralrevio.crux.track;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public enum CruxDataCompareType {

    LAP_AVG(0),
    WORKOUT_AVG(1);

    @NonNull
    public static final CruxDataCompareType[] VALUES = values();

    private final int code;

    CruxDataCompareType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static @Nullable CruxDataCompareType fromCode(int code) {
        switch (code) {
            case 0:
                return LAP_AVG;
            case 1:
                return WORKOUT_AVG;
            default:
                return null;
        }
    }

}
