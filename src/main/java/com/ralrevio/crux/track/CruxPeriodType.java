package com.ralrevio.crux.track;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

// Defines the type of periods that a CruxPeriodDefn can be defined within
public enum CruxPeriodType {
    /**
     * Codes are persisted through CruxPeriodDefn encode and toJson, so existing values must not be
     * renumbered.
     */
    WORKOUT(0), // A period representing the whole workout or race.
    LAP(1), // A period that starts at the start of the workout or when a button is pressed and ends with the end of the workout or when Lap is pressed again.
    INTERVAL(2), // A period defined by part of the workout designated an interval or segment.
    TOTAL(4); // A period representing the data stream for the duration of the session.

    @NonNull
    public static final CruxPeriodType[] VALUES = CruxPeriodType.values();

    @NonNull
    private static SparseArray<CruxPeriodType> CODE_LOOKUP = new SparseArray<>();

    private final int code;

    private CruxPeriodType(int code) {
        this.code = code;
    }

    // Codes must be unique and must never change
    public int getCode() {
        return code;
    }

    @Nullable
    public static CruxPeriodType fromCode(int code) {
        // Returns null for any code not declared above, such as 3.
        return CODE_LOOKUP.get(code);
    }

    public boolean isWorkout() {
        return this == WORKOUT;
    }

    public boolean isLap() {
        return this == LAP;
    }

    public boolean isInterval() {
        return this == INTERVAL;
    }

    static {
        // Runs after VALUES and CODE_LOOKUP are initialised because static initialisers execute in
        // textual order; a duplicate code fails class initialisation.
        for (CruxPeriodType type : VALUES) {
            if (CODE_LOOKUP.indexOfKey(type.code) >= 0) {
                throw new AssertionError("Non unique code");
            }
            CODE_LOOKUP.put(type.code, type);
        }
    }

}
