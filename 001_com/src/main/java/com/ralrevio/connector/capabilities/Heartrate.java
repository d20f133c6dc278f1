/*
 * Declares a heart rate capability: Data carries the current rate, an average rate, an accumulated
 * beat count and the period it covers, under one time. Listeners get each Data plus a reset
 * callback, and resetHeartrateData sits beside getHeartrateData on the interface.
 */
package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.Rate;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;

public interface Heartrate extends Capability {
	
	public static class Data extends Capability.Data {
		
		private final Rate heartrate;
		
		private final Rate avgHeartrate;
		
		/**
		 * Kept as double, so fractional beat counts are possible.
		 */
		private final double accumulatedBeats;
		
		private final TimePeriod accumulationPeriod;

		public Data(TimeInstant time, Rate heartrate, Rate avgHeartrate, double accumulatedBeats, TimePeriod accumulationPeriod) {
			super(time);
			this.heartrate = heartrate;
			this.avgHeartrate = avgHeartrate;
			this.accumulatedBeats = accumulatedBeats;
			this.accumulationPeriod = accumulationPeriod;
		}

		/**
		 * Returns the double total narrowed to float, which keeps about seven significant digits:
		 * 123456789.5 comes back as 123456792.0; getAccumulatedBeats gives the full value.
		 */
		public float getAccumBeatCount() {
			return (float) accumulatedBeats;
		}
		
		/**
		 * Returns the same field as getAccumulationPeriod.
		 */
		public TimePeriod getAccumBeatCountPeriod() {
			return accumulationPeriod;
		}
		
		public double getAccumulatedBeats() {
			return accumulatedBeats;
		}

		public TimePeriod getAccumulationPeriod() {
			return accumulationPeriod;
		}

		public Rate getAvgHeartrate() {
			return avgHeartrate;
		}

		public Rate getHeartrate() {
			return heartrate;
		}
		
		/**
		 * Rounds the rate in events per minute to the nearest int, so 72.5 gives 73 and 72.4 gives
		 * 72; a null heartrate throws NullPointerException here.
		 */
		public int getHeartrateBpm() {
			return (int) Math.round(heartrate.asEventsPerMinute());
		}
		
		@Override
		public String toString() {
			return "Heartrate.Data [heartrate=" + heartrate + ", avgHeartrate=" + avgHeartrate + ", accumulatedBeats=" + accumulatedBeats + ", accumulationPeriod=" + accumulationPeriod
					+ ", getTime()=" + getTime() + "]";
		}
	}
	
	public interface Listener {
		
		void onHeartrateData(Data data);
		
		void onHeartrateDataReset();
	}
	
	void addListener(Listener listener);
	
	void removeListener(Listener listener);
	
	Data getHeartrateData();

	void resetHeartrateData();
}
