/*
 * Accumulates how long a measured value spends in each of a set of value ranges. The tracker owns
 * one Zone per ZoneDef, in constructor order, and offers every sample to all of them, so
 * overlapping ranges are all credited and a value outside every range credits none. Time comes
 * from absolute timestamps through add, which remembers the last one, or from explicit deltas
 * through addDeltaTime, which leaves that timestamp untouched.
 */
package com.ralrevio.common.avg;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.datatypes.TimeInstant;

/**
 * Maintains a set of zones and keeps track of the time spent in each zone.
 */
public class ZoneTracker {
	
	public static class ZoneDef {
		private final double floor, ceil;
		
		public ZoneDef(double floor, double ceil) {
			this.floor = floor;
			this.ceil = ceil;
		}
		
		public double getCeil() {
			return ceil;
		}
		
		public double getFloor() {
			return floor;
		}
		
		/**
		 * The range is half-open: floor counts as inside and ceil does not, so adjacent zones
		 * [0,10) and [10,20) never both claim 10.
		 */
		public boolean isInZone(double val) {
			return val >= floor && val < ceil;
		}
		
		@Override
		public String toString() {
			return "ZoneDef [" + floor + "-" + ceil + "]";
		}
	}
	
	public static class Zone {
		@NonNull
		private final ZoneDef zoneDef;
		
		private long accumTimeMs = 0;
		
		Zone(@NonNull ZoneDef zoneDef) {
			this.zoneDef = zoneDef;
		}
		
		boolean add(long deltaMs, double val) {
			if (isInZone(val)) {
				accumTimeMs += deltaMs;
				return true;
			} else {
				return false;
			}
		}
		
		boolean isInZone(double val) {
			return zoneDef.isInZone(val);
		}
		
		public long getAccumTimeMs() {
			return accumTimeMs;
		}

		@Override
		public String toString() {
			return "Zone [zoneDef=" + zoneDef + ", ms=" + accumTimeMs + "]";
		}
	}
	
	@NonNull
	private final Zone[] zones; 

	/**
	 * Long.MIN_VALUE marks that add has not been called yet; getTime returns null until then.
	 */
	private long timeMs = Long.MIN_VALUE;
	
	public ZoneTracker(@NonNull ZoneDef[] zoneDefs) {
		zones = new Zone[zoneDefs.length];
		for (int i = 0; i < zoneDefs.length; i++) {
			zones[i] = new Zone(zoneDefs[i]);
		}
	}
	
	/**
	 * The elapsed time is credited to the zones holding the new value. Example: add(1000, 5)
	 * credits 0 ms, then add(1500, 7) credits 500 ms to each zone containing 7.
	 */
	public void add(long timeMs, double val) {
		if (this.timeMs == Long.MIN_VALUE) {
			// first time - give it deltaMs = 0
			this.timeMs = timeMs;
		}
		long deltaMs = timeMs - this.timeMs;
		this.timeMs = timeMs; 
		for (Zone zone : zones) {
			zone.add(deltaMs, val);
		}
	}
	
	public void addDeltaTime(long deltaMs, double val) {
		for (Zone zone : zones) {
			zone.add(deltaMs, val);
		}
	}
	
	@Nullable
	public TimeInstant getTime() {
		if (timeMs > Long.MIN_VALUE) {
			return TimeInstant.fromMs(timeMs);
		} else {
			return null;
		}
	}
	
	public Zone getZone(int index) {
		return zones[index];
	}

	@Override
	public String toString() {
		return "ZoneSet [timeMs=" + timeMs + ", zones=" + zones.length + "]";
	}
	
	public long getTimeMs() {
		return timeMs;
	}
}
