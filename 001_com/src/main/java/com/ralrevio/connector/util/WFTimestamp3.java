package com.ralrevio.connector.util;

import com.ralrevio.common.log.Logger;

/**
 * A class to manage Wahoo device timestamps that use 16bit rollover units to base millisecond timestamps on.
 * 
 * This class provides an accumulated device timestamp in milliseconds from real-world device initialization.
 */
public class WFTimestamp3 {
	
	private long accumDeviceTimeTicks   = 0;      // Number of device timestamp units elapsed
	private long rolloverBaseSystemTimeMs = 0;
	private long currentDeviceTimeMs = 0;
	private long lastDeviceTimeDeltaMs = 0;
	private long startSystemTimeMs;
	private final Logger log;
	
	private int lastDeviceTimeTicks = 0;
	private long lastSystemTimeMs = 0;
	
	
	// debug flag
	private long overflowCount = 0;
	/**
	 * Starts true, so before the first update the timestamp reports itself as reset.
	 */
	private boolean rolloverOverflow = true;
	
	// static config
	private final int rolloverTimeMs;
	private final int ticksPerSecond;
	

	/**
	 * rolloverTimeMs is the longest system-time gap still trusted between updates. ticksPerSecond
	 * converts accumulated ticks to milliseconds.
	 */
	public WFTimestamp3(int rolloverTimeMs, int ticksPerSecond, String logTag) {
		this.rolloverTimeMs = rolloverTimeMs;
		this.ticksPerSecond = ticksPerSecond;
		this.log = new Logger("WFTimestamp3 " + logTag);
	}
	
	/**
	 * @return the currentDeviceTimeMs
	 */
	public long getCurrentDeviceTimeMs() {
		return currentDeviceTimeMs;
	}
	
	/**
	 * After a later reset, currentDeviceTimeMs restarts from system time, so this period still
	 * counts from the very first update.
	 */
	public long getCurrentDeviceTimePeriodMs() {
		// time period of device (from first device timestamp) in milliseconds
		return currentDeviceTimeMs - startSystemTimeMs;
	}
	
	/**
	 * @return the accumDeviceTimeTicks (interval from device timestamps, with rollover math applied)
	 */
	public long getAccumDeviceTimeTicks() {
		return accumDeviceTimeTicks;
	}
	
	/**
	 * Indicates the device timestamp rolled over between updates
	 * @return true if device timestamp rolled over (or timed out) between updates
	 */
	public boolean hasRolloverOverflow() {
		return rolloverOverflow;
	}

	/**
	 * Updates timestamp based on currentDeviceTimeTicks and the given system time.
	 *   system should pass System.currentTimeMillis()
	 *   the tick interval is computed with 16bit rollover
	 *   
	 * @param currentDeviceTimeTicks   current device time ticks
	 * @param currentSystemTimeMs current System.currentTimeMillis()
	 * @return true if currentDeviceTimeTicks is different than previous value
	 */
	public boolean updateTimestamp(int currentDeviceTimeTicks, long currentSystemTimeMs) {
		
		long systemTimeElapsedMs = currentSystemTimeMs - lastSystemTimeMs;

		
		
		// The 16-bit tick counter can only be unwrapped once. After a gap longer than
		// rolloverTimeMs it may have wrapped several times, so the tick delta is discarded and
		// time is resynced to system time.
		boolean timedOut = systemTimeElapsedMs > rolloverTimeMs;
		// A start time of 0 marks "never updated", so the first call always takes the reset
		// branch.
		boolean firstPassing = (0 == startSystemTimeMs);
		boolean isValidInterval = (false == firstPassing) && (false == timedOut);
		
		// Masking gives the forward distance modulo 65536, e.g. last 65530 and now 4 gives 10
		// ticks. With ticksPerSecond 1024, an accumulated 2048 ticks gives base + 2000 ms.
		if (isValidInterval) {
			
			// calculate deviceTime delta with 16bit rollover
			int deviceTimeTicksInterval = (currentDeviceTimeTicks - lastDeviceTimeTicks) & 0xFFFF;

			// add deviceTime delta on to accumulated total
			accumDeviceTimeTicks += deviceTimeTicksInterval;
			
			// converting from ticks, based on the reported device timer rate.
			// also add rollover base (an offset from the first system timestamp)
			long newDeviceTimeMs = rolloverBaseSystemTimeMs + Math.round(1000.0 * accumDeviceTimeTicks / ticksPerSecond);
			
			// calculate last delta
			lastDeviceTimeDeltaMs = newDeviceTimeMs - currentDeviceTimeMs;
			
			// save new time
			currentDeviceTimeMs = newDeviceTimeMs;
			rolloverOverflow = false;
			
		} else {
			
			// we're beginning, ending or otherwise transitioning from some time
			
			// set base time
			rolloverBaseSystemTimeMs = currentSystemTimeMs;
			currentDeviceTimeMs = currentSystemTimeMs;
			
			// reset accumulator
			accumDeviceTimeTicks = 0;
			lastDeviceTimeTicks = 0;
			
			// initialized
			rolloverOverflow = true;
			
			overflowCount++;
			if (firstPassing) {
				startSystemTimeMs = currentSystemTimeMs;
			}
		}
		
		// On a reset pass lastDeviceTimeTicks was just set to 0, so this compares against 0, not
		// the previous input.
		boolean deviceTimeTicksChanged = (currentDeviceTimeTicks != lastDeviceTimeTicks);
		
		// save last input values
		lastSystemTimeMs = currentSystemTimeMs;
		lastDeviceTimeTicks = currentDeviceTimeTicks;
		

		return deviceTimeTicksChanged;
	}

	/**
	 * Delegates entirely to updateTimestamp; the older variant below is not called from here.
	 */
	public boolean updateTimestampMurraySpecialEdition(int currentDeviceTimeTicks, long currentSystemTimeMs) {
		return updateTimestamp(currentDeviceTimeTicks,currentSystemTimeMs);
	}
	@Deprecated
	public boolean updateTimestampMurraySpecialEdition_old(int currentDeviceTimeTicks, long currentSystemTimeMs) {
		
		long systemTimeElapsedMs = currentSystemTimeMs - lastSystemTimeMs;

		// calculate deviceTime delta with 16bit rollover
		int deviceTimeTicksInterval = (currentDeviceTimeTicks - lastDeviceTimeTicks) & 0xFFFF;

		// calculate ms time interval now, and for system time
		long deviceTimeTicksIntervalMs = Math.round(1000.0 * deviceTimeTicksInterval / ticksPerSecond);

		boolean timedOut = systemTimeElapsedMs > rolloverTimeMs;
		boolean firstPassing = (0 == startSystemTimeMs);
		boolean shouldRollover = firstPassing || timedOut;

		// if the elapsed system time does not fit the interval according to the timestamps,
		// force a rollover condition, which resets the rollover base time to system time
		boolean timestampsOutOfWack = (systemTimeElapsedMs > deviceTimeTicksIntervalMs + 3);
		// Forces a reset when system time ran more than 3 ms ahead of what the tick interval
		// accounts for.
		if (timestampsOutOfWack) {
			shouldRollover = true;
		}
		 
		if (shouldRollover) {
			// we're beginning, ending or otherwise transitioning from some time
			// reset accumulator
			accumDeviceTimeTicks = 0;
			
			// set base time
			rolloverBaseSystemTimeMs = currentSystemTimeMs;
			
			currentDeviceTimeMs = currentSystemTimeMs;
			lastDeviceTimeTicks = 0;
			
			// initialized
			rolloverOverflow = true;
			
			overflowCount++;
			if (firstPassing) {
				startSystemTimeMs = currentSystemTimeMs;
			}
			
		} else {
			// normal case
			// add delta
			accumDeviceTimeTicks += deviceTimeTicksInterval;
			
			// convert to ms
			long newDeviceTimeMs = rolloverBaseSystemTimeMs + Math.round(1000.0 * accumDeviceTimeTicks / ticksPerSecond);
			
			lastDeviceTimeDeltaMs = newDeviceTimeMs - currentDeviceTimeMs;
			
			// save new time
			currentDeviceTimeMs = newDeviceTimeMs;
			
			rolloverOverflow = false;
		}
		boolean deviceTimeChanged = (currentDeviceTimeTicks != lastDeviceTimeTicks);

		// save last input values
		lastSystemTimeMs = currentSystemTimeMs;
		lastDeviceTimeTicks = currentDeviceTimeTicks;
		
		return deviceTimeChanged;
	}
	/**
	 * Only a non-reset update changes this; a reset leaves the previous delta in place.
	 */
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
