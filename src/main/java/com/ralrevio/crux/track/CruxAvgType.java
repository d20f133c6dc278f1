/*
 * Enumerates eight kinds, each bound to a fixed integer code that round-trips through getCode and
 * fromCode; a static block indexes those codes in a SparseArray when the class loads.
 */
package com.ralrevio.crux.track;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public enum CruxAvgType {

    AVG(0),
    MAX(1),
    MIN(2),
    RANGE(3),
    ACCUM(4),
    ACCUM_OVER_TIME(5),
    LAST(6),
    FIRST(7),

    ;

    private final int code;

    CruxAvgType(int code) {
        this.code = code;
    }

    public boolean isFirst() {
        return this == FIRST;
    }

    public boolean isLast() {
        return this == LAST;
    }

    public boolean isAccum() {
        return this == ACCUM;
    }

    public int getCode() {
        return code;
    }

    @NonNull
    public final static CruxAvgType[] VALUES = values();

    @NonNull
    private final static SparseArray<CruxAvgType> CODE_LOOKUP = new SparseArray<>();

    static {
        for (CruxAvgType v : VALUES) {
            // A repeated code throws AssertionError during class initialization, so a clash fails
            // on first use of the enum instead of overwriting a lookup entry.
            if (CODE_LOOKUP.get(v.code) != null) throw new AssertionError("Non unique code");
            CODE_LOOKUP.put(v.code, v);
        }
    }

    @Nullable
    public static CruxAvgType fromCode(int code) {
        // Codes with no constant, such as 8, yield null.
        return CODE_LOOKUP.get(code);
    }
}
