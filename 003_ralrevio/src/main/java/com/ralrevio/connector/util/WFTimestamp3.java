package com.ralrevio.connector.util;

import com.ralrevio.common.log.Logger;

/**
 *  A class that manages current device time and history for timestamps that roll over.
 * 
 *  Usage:
 *  
 *  new WFTimestamp3() + call updateTimestamp REGULARLY FOR EACH TICK VALUE
 *  
 *  hasRolloverOverflow tells whether the last update caused a rollover
 *  
 *  Keep polling getCurrentDeviceTimeMs for the device time.
 *  
 */
public class WFTimestamp3 {
	
	private final Logger L; 
	
	// variable to keep track of ticks total for this period
	private long accumDeviceTimeTicks = 0; 
	
	private long lastRolloverSystemTimeMs = 0; 
	
	// initial value
	private long currentDeviceTimeMs = 0; 
	
	private long firstSystemTimeMs; 
	
	private final int rolloverTimeMs; 
	private final int ticksPerSecond;
	private int lastDeviceTimeTicks = 0; 
	private long lastSystemTimeMs = 0; 
	private long overflowCount = 0; 
	private long lastDeviceTimeDeltaMs; 
	private boolean overflowOccurred = false; 
	
	/**
	 *  
	 * @param rolloverTimeMs - maximum system time between updates before the accumulation is reset
	 * @param ticksPerSecond - number of device ticks per second
	 */
	public WFTimestamp3(final int rolloverTimeMs, final int ticksPerSecond, final String logTag) {
		this.rolloverTimeMs = rolloverTimeMs;
		this.ticksPerSecond = ticksPerSecond;
		
		L = new Logger("WFTimestamp3-" + logTag);
		
		// Starts true so hasRolloverOverflow reports a rollover before the first update.
		overflowOccurred = true; 
	}
	
	/**
	 * @return current device time
	 */
	public long getCurrentDeviceTimeMs() {
		return currentDeviceTimeMs; 
	}
	
	public long getCurrentDeviceTimePeriodMs() {
		// Time since the first update. Before any update both fields are 0, so this returns 0.
		return currentDeviceTimeMs - firstSystemTimeMs; 
	}
	
	/**
	 * @return returns true if there has been a rollover after the last call to updateTimestamp
	 */
	public boolean hasRolloverOverflow() {
		return overflowOccurred;
	}
	
	/**
	 * call this with system time (using System.currentTimeMillis()) and the device's reported ticks
	 * @return true if the values have actually changed 
	 */
	public boolean updateTimestamp(final int currentDeviceTimeTicks, final long currentSystemTimeMs) {
		
		// On the first call lastSystemTimeMs is 0, so this is the whole clock value. That call
		// rolls over anyway, because firstSystemTimeMs is still 0.
		final long deltaSystemTimeMs = currentSystemTimeMs - lastSystemTimeMs;
		
		// first time through
		boolean shouldRollover = (firstSystemTimeMs == 0); 

		// The gap must be strictly greater than rolloverTimeMs. A gap exactly equal to it keeps
		// accumulating.
		final boolean tooLongSinceLastValue = (deltaSystemTimeMs > rolloverTimeMs);
		
		// sanity check for period being too large
		if (tooLongSinceLastValue || shouldRollover) {
			shouldRollover = true; 
		}
	
		if (shouldRollover) {

			// we hit a case where we need to roll over the device time accumulations
			
			lastRolloverSystemTimeMs = currentSystemTimeMs;

			// and reset before we continue
			accumDeviceTimeTicks = 0;
			// This is overwritten at the end with the current ticks, so the next delta is measured
			// from this sample. In between, valueChanged compares against 0, so a rollover returns
			// true unless the ticks are 0.
			lastDeviceTimeTicks = 0; 
			
			// current
			currentDeviceTimeMs = currentSystemTimeMs;
			
			overflowOccurred = true; 
			overflowCount++; 
			
			// Set only once. A currentSystemTimeMs of 0 leaves it 0, so the next call rolls over
			// again.
			if (firstSystemTimeMs == 0) {
				firstSystemTimeMs = currentSystemTimeMs; 
			}
			
			if (tooLongSinceLastValue) {
				L.w("updateTimestamp tooLongSinceLastValue deltaSystemTimeMs=" + deltaSystemTimeMs); 
			}
		}
		else {
			// deal with 16 bit rollover
			int deltaDeviceTimeTicks = (currentDeviceTimeTicks - (int) lastDeviceTimeTicks) & 0xFFFF; 

			// The 16-bit mask handles the device counter wrapping. With last 65530 and current 4,
			// the delta is (4 - 65530) & 0xFFFF = 10 ticks.
			final double deltaMsDouble = ( (double) (1000.0 * (double)deltaDeviceTimeTicks / (double)ticksPerSecond));

			final long deltaMsLong = Math.round(deltaMsDouble);
			
				// The running tick total is converted, not the sum of rounded deltas, so rounding
				// never builds up. At 1024 ticks/s, 1024 single-tick updates would each round to 1
				// ms and sum to 1024 ms. Converting the total gives 1000 ms.
				accumDeviceTimeTicks += deltaDeviceTimeTicks;
				
				final double adjustedMsLong = (double) (1000.0 * (double)accumDeviceTimeTicks / (double)ticksPerSecond);
				final long adjustedMsLongL = Math.round(adjustedMsLong);
				
				// this is the desired time in ms 
				final long computedCurrentDeviceTimeMs = lastRolloverSystemTimeMs + adjustedMsLongL; 
				
				// Updated only on this path. After a rollover it still holds the value from the
				// last non-rollover update.
				lastDeviceTimeDeltaMs = computedCurrentDeviceTimeMs - currentDeviceTimeMs;
				
				currentDeviceTimeMs = computedCurrentDeviceTimeMs;
				overflowOccurred = false; 
		}
		
		final boolean valueChanged = (currentDeviceTimeTicks != lastDeviceTimeTicks); 
		
		// store values for next time
		lastSystemTimeMs = currentSystemTimeMs;
		// Must come after valueChanged is computed, which compares against the previous ticks.
		lastDeviceTimeTicks = currentDeviceTimeTicks; 
		
		return valueChanged; 
	}
	
	@Deprecated
	public boolean updateTimestampMurraySpecialEdition(final int currentDeviceTimeTicks, final long currentSystemTimeMs) {
		return updateTimestamp(currentDeviceTimeTicks, currentSystemTimeMs);
	}

	@Deprecated
	public boolean updateTimestampMurraySpecialEdition_old(final int currentDeviceTimeTicks, final long currentSystemTimeMs) {
		final long deltaSystemTimeMs = currentSystemTimeMs - lastSystemTimeMs;
		
		// deal with 16 bit rollover
		final int deltaDeviceTimeTicks = (currentDeviceTimeTicks - (int) lastDeviceTimeTicks) & 0xFFFF; 
		
		// device time elapsed since the last value, in ms
		final double deltaMsDouble = ( (double) (1000.0 * (double)deltaDeviceTimeTicks / (double)ticksPerSecond));
		final long deltaMsLong = Math.round(deltaMsDouble);
		
		// look for too big of period between these ticks, or first time through
		
		final boolean tooLongSinceLastValue = (deltaSystemTimeMs > rolloverTimeMs);
		final boolean firstTimeThrough = firstSystemTimeMs == 0; 
		// Also rolls over when system time has run more than 3 ms ahead of device time. With a
		// device delta of 500 ms, a system delta of 504 ms triggers it.
		final boolean murryRollover = deltaSystemTimeMs > (deltaMsLong + 3);
		
		boolean shouldRollover = firstTimeThrough || tooLongSinceLastValue || murryRollover;
	
		if (shouldRollover) {
			// reset
			accumDeviceTimeTicks = 0; 
			
			// reset last system time
			lastRolloverSystemTimeMs = currentSystemTimeMs; 
			
			// current
			currentDeviceTimeMs = currentSystemTimeMs;
			
			lastDeviceTimeTicks = 0; 
			
			overflowOccurred = true; 
			overflowCount++; 
			
			if (firstTimeThrough) {
				firstSystemTimeMs = currentSystemTimeMs; 
			}
		}
		else {
				accumDeviceTimeTicks += deltaDeviceTimeTicks;
				
				final double adjustedMsLong = (double) (1000.0 * (double)accumDeviceTimeTicks / (double)ticksPerSecond);
				final long adjustedMsLongL = Math.round(adjustedMsLong);
				
				// this is the desired time in ms 
				final long computedCurrentDeviceTimeMs = lastRolloverSystemTimeMs + adjustedMsLongL; 
				
				lastDeviceTimeDeltaMs = computedCurrentDeviceTimeMs - currentDeviceTimeMs;
				
				currentDeviceTimeMs = computedCurrentDeviceTimeMs;
				
				overflowOccurred = false; 
		} 
		
		final boolean valueChanged = (currentDeviceTimeTicks != lastDeviceTimeTicks); 
		
		// store values for next time
		lastSystemTimeMs = currentSystemTimeMs;
		lastDeviceTimeTicks = currentDeviceTimeTicks; 
		
		return valueChanged; 
	}
	
	public long getLastDeviceTimeDeltaMs() {
		return lastDeviceTimeDeltaMs;
	}
	
	public int getLastDeviceTimeTicks() {
		return lastDeviceTimeTicks; 
	}
	
	@Override
	public String toString() {
		return "WFTimestamp3 [currentDeviceTimeMs=" + currentDeviceTimeMs + ", overflowCount=" + overflowCount + "]";
	}

}
