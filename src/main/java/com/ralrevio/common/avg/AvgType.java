/*
 * Enumerates kinds of aggregation, each tied to a fixed int code so that a stored code can be
 * turned back into its constant.
 */
package com.ralrevio.common.avg;

import android.util.SparseArray;

public enum AvgType {

    AVG(0),
    MAX(1),
    MIN(2),
    RANGE(3),
    ACCUM(4),
    ACCUM_OVER_TIME(5), // includes delta X
    LAST(6),
    FIRST(7);

    public static final AvgType[] VALUES = values();

    private static final SparseArray<AvgType> codeLookup = new SparseArray<>();

    static {
        // Builds the code-to-constant table once at class load; a repeated code makes loading fail
        // with an AssertionError.
        for (AvgType avgType : VALUES) {
            if (codeLookup.get(avgType.code) != null)
                throw new AssertionError("Non unique code");
            codeLookup.put(avgType.code, avgType);
        }
    }

    private final int code;

    AvgType(int code) {
        this.code = code;
    }

    /**
     * Returns null for a code that no constant uses, e.g. 8.
     */
    public static AvgType fromCode(int code) {
        return codeLookup.get(code);
    }

    public int getCode() {
        return code;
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
}
