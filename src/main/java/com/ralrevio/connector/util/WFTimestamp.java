/*
 * Turns a sensor's wrapping tick counter into millisecond timestamps. It anchors a base wall-clock
 * time and adds the accumulated ticks divided by unitFactor, converted to milliseconds. Each
 * update method either extends the current run or, when too much wall-clock time has passed, rolls
 * over. A rollover re-anchors to now, clears the tick count and sets rolloverOverflow. All three
 * update methods share and mutate the same fields, so mixing them on one instance interleaves
 * their state.
 */
package com.ralrevio.connector.util;

import com.ralrevio.common.log.Logger;

public class WFTimestamp {

	private static final Logger logger = new Logger("WFTimestamp");

	/**
	 * Rollover limit in milliseconds, compared directly against differences of currentTimeMillis
	 * values.
	 */
	private final int rolloverTime;
	/**
	 * Ticks per second. A count of unitFactor ticks adds 1000 ms to dataTime.
	 */
	private final double unitFactor;

	private long baseTime = 0;
	private long dataTime = 0;
	private int accumulatedTicks;
	private int lastSensorTime;
	private boolean rolloverOverflow;
	private long lastUpdateTime = 0;

	/**
	 * Set only by updateTimestampMurraySpecialEdition on its first rollover. Until then it is 0,
	 * so timeSinceFirst returns dataTime itself.
	 */
	private long firstDataTime;

	public WFTimestamp(int rolloverTime, double unitFactor) {
		this.baseTime = 0;

		this.rolloverTime = rolloverTime;
		this.unitFactor = unitFactor;

		this.rolloverOverflow = true;
		this.lastSensorTime = 0;
		this.accumulatedTicks = 0;
	}

	public long getDataTime() {
		return dataTime;
	}

	public boolean hasRolloverOverflow() {
		return rolloverOverflow;
	}

	public long timeSinceFirst() {
		return getDataTime() - firstDataTime;
	}

	/**
	 * Returns whether the sensor time changed
	 */

	public boolean updateTimestamp(int sensorTime) {

		final long tNow = System.currentTimeMillis();

		// Compares wall-clock now with the sensor-derived dataTime, not with the last call time,
		// so a run also ends if sensor time lags behind real time by rolloverTime.
		if (tNow - dataTime < rolloverTime) {
			// The 16-bit mask makes a counter wrap count forward. With last 65530 and now 6, (6 -
			// 65530) & 0xFFFF gives 12 ticks.
			int ticks = (WFUtility.USHORT(sensorTime) - WFUtility.USHORT(lastSensorTime)) & 0x0000FFFF; 
			accumulatedTicks += ticks & 0x0000FFFF;
			
			// With unitFactor 1024, 512 accumulated ticks give 0.5 s, which is 500 ms added to
			// baseTime.
			double w = accumulatedTicks / unitFactor;
			w = w * 1000;
			dataTime = baseTime + (int) w;
			rolloverOverflow = false; // clear overflow flag only
		} else {
			baseTime = tNow;
			dataTime = tNow;
			accumulatedTicks = 0;
			lastSensorTime = 0;
			rolloverOverflow = true; // set overflow flag only
		}

		// After a rollover lastSensorTime was just zeroed, so this reports a change for any
		// non-zero sensorTime.
		final boolean dataChanged = sensorTime != lastSensorTime;

		lastSensorTime = sensorTime;

		return dataChanged;
	}

	/**
	 * Rolls over on either of two tests: the gap since the previous call exceeds rolloverTime, or
	 * that gap exceeds what the tick delta explains plus 3 seconds. Because lastUpdateTime starts
	 * at 0, the first call always rolls over.
	 */
	public boolean updateTimestampMurraySpecialEdition(int sensorTime) {

		final long tNow = System.currentTimeMillis();
		final long timeDiff = tNow - lastUpdateTime;
		int delta = sensorTime - lastSensorTime;
		delta = WFUtility.USHORT(delta);
		// With unitFactor 1024 and delta 2048 this gives 2 + 3 = 5 s. A gap of 6000 ms then forces
		// a rollover because 5000 < 6000.
		long usSensorTimeCheck = (long) (delta / unitFactor + 3); // 3 sec fudge

		// Roll over when too much time passed between packets, or more than the sensor time accounts for
		boolean shouldRollover = (timeDiff > rolloverTime) || (usSensorTimeCheck * 1000 < timeDiff);

		if (shouldRollover) {
			logger.d("------  shouldRollover  ------   timeDiff= " + timeDiff + " usSensorTimeCheck= " + usSensorTimeCheck);
			accumulatedTicks = 0;
			baseTime = tNow;
			dataTime = baseTime;
			lastSensorTime = 0;
			rolloverOverflow = true;

            // Records the anchor of the first run only, so later rollovers keep timeSinceFirst
            // measured from that point.
            if (firstDataTime == 0)
                firstDataTime = baseTime;

		} else {
			accumulatedTicks += delta;
			double w = accumulatedTicks / unitFactor;
			w = w * 1000;
			dataTime = (long) (baseTime + w);
			rolloverOverflow = false; // clear overflow flag only
		}

		final boolean dataChanged = sensorTime != lastSensorTime;

		lastUpdateTime = tNow;

		lastSensorTime = sensorTime;

		return dataChanged;
	}

	public boolean updateTimestamp(byte integerTime, byte fractionalTime) {

		// Combines the two bytes as fraction + integer * unitFactor. With unitFactor 200, integer
		// 1 and fraction 10, the result is 210.
		final int sensorTime = WFUtility.UCHAR(fractionalTime) + WFUtility.UCHAR(integerTime) * (int) unitFactor;
		int delta;

		// A forward step is a plain difference. A backward step is treated as a wrap, using a
		// limit derived from unitFactor.
		if (WFUtility.USHORT(sensorTime) >= WFUtility.USHORT(lastSensorTime)) {
			delta = WFUtility.USHORT(sensorTime) - WFUtility.USHORT(lastSensorTime);
		} else {
			// Plus the 1 below, a drop from last 100 to 50 with unitFactor 200 gives 51199 - 100 +
			// 50 + 1 = 51150 ticks.
			int llwheelCount = 255 * (int) unitFactor + 199;
			delta = llwheelCount - WFUtility.USHORT(lastSensorTime) + WFUtility.USHORT(sensorTime) + 1;
		}

		final long tNow = System.currentTimeMillis();

		if (tNow - dataTime < rolloverTime) {
			accumulatedTicks += WFUtility.USHORT(delta);
			double w = accumulatedTicks / unitFactor;
			w = w * 1000;
			dataTime = baseTime + (int) w;
			rolloverOverflow = false; // clear overflow flag only
		} else {
			baseTime = tNow;
			dataTime = tNow;
			accumulatedTicks = 0;
			lastSensorTime = 0;
			rolloverOverflow = true; // set overflow flag only
		}

		final boolean dataChanged = sensorTime != lastSensorTime;

		lastSensorTime = sensorTime;

		return dataChanged;
	}
}
