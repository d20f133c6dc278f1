/*
 * Declares crank revolution readings: Data bundles a per-reading revolution count and angular
 * speed with a running total, the period that total covers, and a device timestamp beside the time
 * from Capability.Data. Listeners receive each Data, and getCrankRevsData returns one on request.
 */
package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.AngularSpeed;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;

public interface CrankRevs {
	
	public static class Data extends Capability.Data {
		
		// from the measurement
		private final long accumCrankRevs;
		
		private final TimePeriod accumCrankRevsPeriod;
		
		/**
		 * Held as int, while the accumulated total is a long with a much wider range.
		 */
		private final int crankRevs;
		
		private final AngularSpeed crankSpeed;
		
		/**
		 * A time from the device, separate from getTime(), which holds the first constructor
		 * argument.
		 */
		private final TimeInstant deviceTime;
		
		/**
		 * The first two arguments are both TimeInstant, so swapping time and deviceTime still
		 * compiles; keep the order time, deviceTime.
		 */
		public Data(TimeInstant time, TimeInstant deviceTime, int crankRevs, AngularSpeed crankSpeed, long accumCrankRevs, TimePeriod accumCrankRevsPeriod) {
			super(time);
			this.deviceTime = deviceTime;
			this.crankRevs = crankRevs;
			this.crankSpeed = crankSpeed;
			this.accumCrankRevs = accumCrankRevs;
			this.accumCrankRevsPeriod = accumCrankRevsPeriod;
		}
		
		public long getAccumCrankRevs() {
			return accumCrankRevs;
		}
		
		public TimePeriod getAccumCrankRevsPeriod() {
			return accumCrankRevsPeriod;
		}
		
		public int getCrankRevs() {
			return crankRevs;
		}
		
		public AngularSpeed getCrankSpeed() {
			return crankSpeed;
		}
		
		public TimeInstant getDeviceTime() {
			return deviceTime;
		}
		
		@Override
		public String toString() {
			// The labels carry an m prefix that the field names lack.
			return "Data [mAccumCrankRevs=" + accumCrankRevs + ", mAccumCrankRevsPeriod=" + accumCrankRevsPeriod + ", mCrankRevs=" + crankRevs + ", mCrankSpeed=" + crankSpeed + ", mDeviceTime=" + deviceTime + ", getTime()=" + getTime() + "]";
		}
		
	}
	
	public interface Listener {
		void onCrankRevsData(Data data);
	}
	
	void addListener(Listener listener);
	
	void removeListener(Listener listener);
	
	Data getCrankRevsData();
	
}
