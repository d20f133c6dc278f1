package com.ralrevio.connector.capabilities;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** Indicates type of activity the device tracked */
public enum ActivityType {

    /**
     * Here each code equals the constant's position, but lookups go through CODE_LOOKUP by code,
     * never by ordinal().
     */
    NONE(0), //
    RUNNING(1), //
    INDOOR_CYCLING(2), //
    CYCLING(3), //
    SWIMMING(4), //
    X_COUNTING(5), //
    RUNNING_FILTERED(6), //
    ELLIPTICAL(7);

    private final int code;

    private ActivityType(int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }

    public boolean isRunning() {
        return (this == RUNNING) || (this == RUNNING_FILTERED);
    }

    /**
     * @param code The activity type code
     * @return The corresponding {@link ActivityType} or null if not found
     */
    @Nullable
    public static ActivityType fromCode(int code) {
        // SparseArray.get returns null for a key that is not present. For example, fromCode(8) is
        // null.
        return CODE_LOOKUP.get(code);
    }

    @NonNull
    private final static SparseArray<ActivityType> CODE_LOOKUP = new SparseArray<>();

    @NonNull
    public static final ActivityType[] VALUES = ActivityType.values();

    static {
        // Codes must stay unique: a repeated code overwrites the earlier entry, so the later
        // constant wins.
        for (ActivityType val : VALUES) {
            CODE_LOOKUP.put(val.getCode(), val);
        }
    }

}
