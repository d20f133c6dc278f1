package com.ralrevio.connector.util;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.Collection;

/**
 * Used to keep a total accumulated value based on the changes to a coded value.
 */
public class CodedValueAccumulator {

    public static final int ROLLOVER_ONE_BYTE = 0xFF;
    public static final int ROLLOVER_TWO_BYTES = 0xFFFF;
    public static final int ROLLOVER_THREE_BYTES = 0xFFFFFF;
    public static final long ROLLOVER_FOUR_BYTES = 0xFFFFFFFFL;

    @NonNull
    private static final Collection<Long> PERMITTED_ROLLOVERS = Arrays.asList((long) ROLLOVER_ONE_BYTE,
            (long) ROLLOVER_TWO_BYTES,
            (long) ROLLOVER_THREE_BYTES,
            ROLLOVER_FOUR_BYTES);

    private long initTimeMs;
    private long lastTimeMs;
    private long accumValue;
    private long lastValue;
    private long lastChangeTimeMs;
    private final long rollover;
    private long lastDelta;

    /**
     * @param initValue the initial value (-1 is treated as 0)
     * @param initTimeMs the initial time
     * @param rollover the rollover mask, one of the ROLLOVER constants
     */
    public CodedValueAccumulator(long initValue, long initTimeMs, long rollover) {

        // -1 is accepted and means 0; any other negative value is rejected.
        if (initValue == -1) {
            initValue = 0;
        }
        else if (initValue < 0) {
            throw new IllegalArgumentException("CodedValueAccumulator initValue cannot be negative " + initValue);
        }

        if (!PERMITTED_ROLLOVERS.contains(rollover)) {
            throw new IllegalArgumentException("CodedValueAccumulator illegal rollover  " + rollover);
        }

        // The start value must fit inside the rollover mask.
        if ((rollover != -1) && (initValue > rollover)) {
            throw new IllegalArgumentException("CodedValueAccumulator initValue already greater than rollover " + initValue + " " + rollover);
        }

        this.accumValue = 0;
        this.lastValue = initValue;
        this.initTimeMs = initTimeMs;
        this.lastTimeMs = initTimeMs;
        this.lastChangeTimeMs = initTimeMs;
        this.rollover = rollover;
    }

    /**
     * @return the accumulated value
     */
    public long getAccumulatedValue() {
        return this.accumValue;
    }

    /**
     * @return the period over which the accumulation happened (ms)
     */
    public long getAccumulationPeriodMs() {
        return this.lastTimeMs - this.initTimeMs;
    }

    /**
     * @return the last value
     */
    public long getLastValue() {
        return this.lastValue;
    }

    /**
     * @return the last time when the value changed (ms)
     */
    public long getLastChangeTimeMs() {
        return this.lastChangeTimeMs;
    }

    /**
     * @param newValue the new coded value
     * @param timeMs the time the value was received (ms)
     * @return true if the value has changed
     */
    public boolean registerValue(long newValue, long timeMs) {
        // The mask works as a modulo, e.g. with ROLLOVER_ONE_BYTE, last 250 and new 5 give (5 -
        // 250) & 0xFF = 11. A decrease is therefore read as a wrap, never as a negative step.
        this.lastDelta = (newValue - this.lastValue) & this.rollover;
        this.accumValue += this.lastDelta;

        // After masking lastDelta is never negative, so this matches the return condition.
        if (this.lastDelta > 0) {
            this.lastChangeTimeMs = timeMs;
        }

        this.lastValue = newValue;
        this.lastTimeMs = timeMs;

        return this.lastDelta != 0;
    }

    /**
     * Reset the accumulator to zero but keep the current configuration
     */
    public void reset() {
        // lastValue is kept, so the next registerValue still measures from the last value seen.
        this.accumValue = 0;
        this.initTimeMs = this.lastTimeMs;
        this.lastChangeTimeMs = this.lastTimeMs;
    }

    /**
     * @return the last increase in accumulated value
     */
    public long getLastDelta() {
        return this.lastDelta;
    }

    /**
     * Can be used to adjust the last value and time without changing the accumulated value.
     *
     * @param newValue the new last value
     * @param timeMs the new last time (ms)
     */
    public void adjust(long newValue, long timeMs) {
        // This re-bases the next delta on newValue. lastChangeTimeMs and lastDelta are left as
        // they were.
        this.lastValue = newValue;
        this.lastTimeMs = timeMs;
    }
}
