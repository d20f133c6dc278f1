package com.ralrevio.crux.plan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Crux workouts send and receive CRUX_EVENTs with context set to a crux_plan_event_type_t.
 * 
 */
public enum CruxPlanEventType {

    /** The workout started. */
    WORKOUT_STARTED(0x00),

    /** The workout ended successfully (as opposed to being cancelled). */
    WORKOUT_COMPLETE(0x01),

    /** A data stream (e.g. recording) started. */
    STREAM_STARTED(0x02),

    /** A data stream (e.g. recording) complete. */
    STREAM_COMPLETE(0x03),

    /** A workout interval started. */
    INTERVAL_STARTED(0x04),

    /** A workout interval completed. */
    INTERVAL_COMPLETE(0x05),

    /** A workout interval restarted. */
    INTERVAL_RESTARTED(0x06),

    /** A workout nested sub-interval started. */
    SUB_INTERVAL_STARTED(0x07),

    /** A workout nested sub-interval completed. */
    SUB_INTERVAL_COMPLETE(0x08),

    /** A workout nested sub-interval restarted. */
    SUB_INTERVAL_RESTARTED(0x09),

    /** An Auto Lap event. */
    CRUX_PLAN_EVENT_TYPE_AUTO_LAP(0x0A);

    /**
     * Cached once since values() allocates a new array on each call. fromCode scans this copy.
     */
    @NonNull
    public static final CruxPlanEventType[] VALUES = CruxPlanEventType.values();

    private final int code;

    private CruxPlanEventType(int code) {
        this.code = code;
    }

    // -----------------------------------------------------------------------------------------
    // Misc
    // -----------------------------------------------------------------------------------------

    public int getCode() {
        return code;
    }

    // -----------------------------------------------------------------------------------------
    // Static lookup methods
    // -----------------------------------------------------------------------------------------

    @NonNull
    public static CruxPlanEventType fromCode(int code, @NonNull CruxPlanEventType def) {
        // Codes with no constant, such as 0x0B, return def.
        CruxPlanEventType value = fromCode(code);
        return value != null ? value : def;
    }

    @Nullable
    public static CruxPlanEventType fromCode(int code) {
        // Codes currently equal ordinals, but lookup goes by code. This lets constants be
        // reordered without changing their wire values.
        for (CruxPlanEventType value : VALUES) {
            if (value.code == code) {
                return value;
            }
        }
        return null;
    }

}
