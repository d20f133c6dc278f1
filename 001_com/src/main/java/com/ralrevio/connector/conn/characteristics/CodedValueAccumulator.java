package com.ralrevio.connector.conn.characteristics;

import java.util.Arrays;
import java.util.Collection;

/**
 * Accumulates values that are coded with different ranges (1, 2, 3 and 4 byte) with handling for the
 * roll-over that occurs at the maximum value of the range.
 * <p>
 * The delta between two values is masked with the roll-over value, so a value that wrapped around
 * from the maximum back to 0 is still counted correctly.
 */
public class CodedValueAccumulator
{
    /**
     * 8 bits
     */
    public static final int ROLLOVER_ONE_BYTE = 0xFF;
    
    /**
     * 16 bits
     */
    public static final int ROLLOVER_TWO_BYTES = 0xFFFF;
    
    /** 
     * 24 bits
     */
    public static final int ROLLOVER_THREE_BYTES = 0xFFFFFF;
    
    /**
     * 32 bits
     */
    public static final long ROLLOVER_FOUR_BYTES = 0xFFFFFFFFL;
    
    /**
     * Boxed as Long because contains() is called with a long that autoboxes to Long, and an
     * Integer element would never equal it. The int masks are widened first for that reason.
     */
    private static final Collection<Long> ROLLOVER_VALUES = Arrays.asList(
            (long) ROLLOVER_ONE_BYTE,
            (long) ROLLOVER_TWO_BYTES,
            (long) ROLLOVER_THREE_BYTES,
            ROLLOVER_FOUR_BYTES);

    
    // =========================================================================
    // OBJECT STATE
    // =========================================================================
    private final long rollover;
    
    private long accumulatedValue;
    
    private long lastValue;
    
    private long initTimeMs;
    
    private long lastTimeMs;
    
    private long lastDelta;

    
    //=========================================================================
    // OBJECT LIFECYCLE
    //=========================================================================

    /**
     * @param initValue The initial value.
     * @param initTimeMs Initial timestamp.
     * @param rollover The VALID roll-over ie <i>0x000000FF</i> or <i>0x0000FFFF</i> or <i>0x00FFFFFF</i> or <i>0xFFFFFFFF</i>.
     * @throws IllegalArgumentException if rollover is not one of <i>0x000000FF</i> or <i>0x0000FFFF</i> or <i>0x00FFFFFF</i> or <i>0xFFFFFFFF</i>.
     * @throws IllegalArgumentException If initValue is &lt; 0 (other than -1) or greater than rollover value.
     */
    public CodedValueAccumulator(long initValue, long initTimeMs, long rollover)
    {
        // Work with -1 as valid initial value
        if (initValue == -1)
        {
            // A start of -1 becomes 0, so the first registered delta is measured from 0.
            initValue = 0L;
        }
        else if (initValue < 0)
        {
            throw new IllegalArgumentException("CodedValueAccumulator initValue cannot be negative " + initValue);
        }
        
        // Only the four masks above are accepted, because each one is also used as the bit mask in
        // registerValue().
        if (!ROLLOVER_VALUES.contains(rollover))
        {
            throw new IllegalArgumentException("CodedValueAccumulator illegal rollover  " + rollover);
        }
       
        if ((rollover != -1) && (initValue > rollover))
        {
            throw new IllegalArgumentException("CodedValueAccumulator initValue already greater than rollover " + initValue + " " + rollover);
        }
        
        this.accumulatedValue = 0;
        this.lastValue = initValue;
        this.initTimeMs = initTimeMs;
        this.lastTimeMs = initTimeMs;
        this.rollover = rollover;
    }

    //=========================================================================
    // PUBLIC API
    //=========================================================================
    
    /**@return The current value cumulative value. */
    public long getAccumulatedValue()
    {
        return this.accumulatedValue;
    }
    
    /** @return The accumulated time period (in ms) */
    public long getAccumulationPeriodMs()
    {
        // The time from construction or the last reset() to the last registerValue() or adjust()
        // call.
        return this.lastTimeMs - this.initTimeMs;
    }
    
    public long getInitTimeMs()
    {
        return initTimeMs;
    }
    
    public long getLastTimeMs()
    {
        return lastTimeMs;
    }
    
    public long getLastValue()
    {
        return lastValue;
    }
    
    /**
     * Update the accumulator with a new value.
     * <p>
     * The delta to the last value is masked with the roll-over value, so a roll-over
     * is handled without special treatment.
     * 
     * @param newValue To update.
     * @param timeMs Timestamp of last value arrival.
     * @return TRUE if the value changed.
     */
    public boolean registerValue(long newValue, long timeMs)
    {
        // The difference is masked, so a wrap still gives the forward distance. For example, with
        // 0xFFFF, a last value of 65530 and a new value of 4 give (4 - 65530) & 0xFFFF = 10.
        this.lastDelta = (newValue - lastValue) & rollover;
        this.accumulatedValue += this.lastDelta;
        this.lastValue = newValue;
        this.lastTimeMs = timeMs;
        // False when the masked delta is 0. That includes an unchanged value and a jump of exactly
        // rollover + 1.
        return (lastDelta != 0);
    }
    
    /** Reset the accumulation to 0. */
    public void reset()
    {
        accumulatedValue = 0L;
        // The period restarts at the last update time, so getAccumulationPeriodMs() is 0 until the
        // next update. lastValue is kept, so the next delta still follows on from it.
        initTimeMs = lastTimeMs;
    }
    
    /**
     * @return The last delta value from the last update, or 0 if no value received.
     */
    public long getLastDelta()
    {
        // Stays 0 until the first registerValue(). adjust() does not change it.
        return lastDelta;
    }
    
    /** 
     * Sets the last value and time without accumulating.
     * 
     * @param newValue New last value.
     * @param timeMs time of adjustment.
     */
    public void adjust(long newValue, long timeMs)
    {
        // The next registerValue() delta is measured from newValue, so a jump made through
        // adjust() is never added to the accumulated value.
        this.lastValue = newValue;
        this.lastTimeMs = timeMs;
    }
}
