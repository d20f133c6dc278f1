/*
 * Maps the numeric state codes 1 to 4 onto named states, and looks a code up to find its state.
 */
package com.ralrevio.connector.packets.fec;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public enum FECState {

    ASLEEP(1),
    READY(2),
    IN_USE(3),
    FINISHED_PAUSED(4);

    /**
     * A cached copy of values(), so each lookup scans this array and does not allocate a new one.
     */
    @NonNull
    public static final FECState[] VALUES = FECState.values();

    private final int code;

    FECState(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Never returns null: a code with no constant, such as 0 or 5, returns def instead.
     */
    @NonNull
    public static FECState fromCode(int code, @NonNull FECState def) {
        FECState value = fromCode(code);
        return (value != null) ? value : def;
    }

    /**
     * Scans in declaration order and returns null for any code outside 1 to 4.
     */
    @Nullable
    public static FECState fromCode(int code) {
        for (FECState value : VALUES) {
            if (value.code == code) {
                return value;
            }
        }
        return null;
    }
}
