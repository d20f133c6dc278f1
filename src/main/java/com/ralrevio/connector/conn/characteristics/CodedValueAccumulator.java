package com.ralrevio.connector.conn.characteristics;

import java.util.Arrays;
import java.util.Collection;

/**
 * Turns a wrapping hardware counter into a running total of increments, together with the timing
 * of those increments.
 */
public class CodedValueAccumulator {
    
    // Convenient rollover values
    public static final int ROLLOVER_ONE_BYTE = 0x000000ff; 
    public static final int ROLLOVER_TWO_BYTES = 0x0000ffff;  
    public static final int ROLLOVER_THREE_BYTES = 0x00ffffff;  
    public static final long ROLLOVER_FOUR_BYTES = 0xffffffffL;  
    /**
     * Each allowed rollover is 2^n - 1, so it works as a low-bits mask in registerValue.
     */
    private static final Collection<Long> validRollovers = 
        Arrays.asList(new Long[]	{ 
        		(long)ROLLOVER_ONE_BYTE, 
        		(long)ROLLOVER_TWO_BYTES, 
        		(long)ROLLOVER_THREE_BYTES, 
        		ROLLOVER_FOUR_BYTES 
        	});
    private long accumulatedValue;
    private long lastValue;
    private long lastChangeTimeMs;
    private long lastTimeMs;
    private long periodStartMs;
    private long lastDelta;
    private final long rollover;
    
    /**
     * <p>
     * Accumulate a numeric value that rolls over after N-bytes to give the
     * actual number of whole values it represents 
     * </p><p>
     * e.g. "strokes since" value that rolls over after 2 bytes (0-65535)
     * will give you the actual count of strokes rather than just the
     * "strokes since" or low order bits of the number of strokes.
     * </p><p>
     * This will catch the first rollover, but will miss any after that if the
     * value does not get registered during that time. 
     * 
     * @param initValue - the first value this accumulator should register
     * @param initTimeMs - the start time to take as the start of the accumulation period
     * @param rollover - the max value this accumulator can take - the order it can rollover after
     */
    public CodedValueAccumulator(long initValue, long initTimeMs, long rollover) {
    		
    		// -1 is taken as a starting value of 0; any other negative value is rejected.
    		if (initValue == -1) 
    			initValue = 0;
    		
    		else if (initValue < 0) 
    			throw new IllegalArgumentException("CodedValueAccumulator initValue cannot be negative " + initValue);

        // The rollover will form a bitmask used with bitwise AND (&) to isolate the low
        // order bits of the difference between numbers, so only rollovers based on powers of 2 make sense!
        if (!validRollovers.contains(rollover)) 
        	throw new IllegalArgumentException("CodedValueAccumulator illegal rollover  " + rollover);
        
        if (rollover != -1 && initValue > rollover)
        	throw new IllegalArgumentException("CodedValueAccumulator initValue already greater than rollover " + initValue + " " + rollover); 
        
        // Initialise
        this.accumulatedValue = 0;
        this.lastValue = initValue;
        this.periodStartMs = initTimeMs;
        this.lastTimeMs = initTimeMs;
        this.lastChangeTimeMs = initTimeMs;
        this.rollover = rollover;
    }
    
    
    /**
     * @return the total of the change in values registered - the number of actual incrementing events 
     */
    public long getAccumulatedValue() {
        return accumulatedValue;
    }
    
    /**
     * @return the duration of the accumulation period from construction or last reset
     * up to the last time a value was registered.
     */
    public long getAccumulationPeriodMs() {
    		// The period ends at the last registered time, not the current time.
    		return lastTimeMs - periodStartMs;
    }
    
    /**
     * @return the last value registered - we could miss rollovers, before providing this
     * value but if all values were registered we will be right to deduct this from the original
     * value/start time provided on construction to derive which rollover has just happened,
     * but without having counted which ones were missed.
     * 
     */
    public long getLastValue() {
        return lastValue;
    }    
    
    /**
     * @return the timestamp of the last time the value changed
     */
    public long getLastChangeTimeMs() { 
        return lastChangeTimeMs;
    }  
    
    
    /** 
     * Register a new 'current' value of the accumulating number
     * @return whether the value has changed or not
     */
    public boolean registerValue(long nonAccumulatedValue, long timeMs) {
    	
        // Masking with the rollover keeps the delta within the rollover range, so a single wrap is handled
        lastDelta = (nonAccumulatedValue - lastValue) & rollover;
        // For example, with ROLLOVER_TWO_BYTES, going from 65530 to 4 gives (4 - 65530) & 0xFFFF =
        // 10, so the total grows by 10. A value that goes backwards is always read as a forward
        // wrap.
        accumulatedValue += lastDelta;
        // lastChangeTimeMs moves only when the value changed, while lastTimeMs moves on every
        // call.
        if (lastDelta > 0)
        	lastChangeTimeMs = timeMs;		
        
        // Store last value so it's handy
        lastValue = nonAccumulatedValue;
        lastTimeMs = timeMs;

        return lastDelta != 0;
    }
    

    /**
     * Reset the accumulated total of changes back to 0
     */
    public void reset() {
        accumulatedValue = 0;
        // lastValue is kept, so the next registerValue measures its delta from the last registered
        // value.
        periodStartMs = lastTimeMs;
        lastChangeTimeMs = lastTimeMs;		
    }
    
    /**
     * Get the delta from the last 2 values registered but limited by a rollover
     */
    public long getLastDelta() {
        return lastDelta;
    }

    
    /**
     * Adjust the current stored value e.g. to cope with pod/module resets
     */
    public void adjust(long newValue, long eventTime) {
    		// Neither the accumulated total nor lastDelta changes. The next registerValue measures
    		// from newValue, so a device counter reset is not counted as a wrap.
    		lastValue = newValue;
    		lastTimeMs = eventTime;
    }   
    

}
