package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.TimeInstant;

public interface Battery extends Capability {
	
	public interface Listener {
		
		void onBatteryData(Data data);
	}
	
	/**
	 * Coarse battery state. UNKNOWN is one of the values, so a Data object does not guarantee a
	 * known level.
	 */
	public enum BatteryLevel {
		
		/// Battery level available and critical.
		CRITICAL,

		/// Battery level available and low.
		LOW,

		/// Battery level available and good.
		GOOD,

		/// Battery level unknown.
		UNKNOWN
	}
	
	/**
	 * Immutable reading that pairs the battery level with the time held by Capability.Data.
	 */
	public static class Data extends Capability.Data {
		
		private final BatteryLevel batteryLevel;

		public Data(TimeInstant time, BatteryLevel batteryLevel) {
			super(time);
			this.batteryLevel = batteryLevel;
		}

		public BatteryLevel getBatteryLevel() {
			return batteryLevel;
		}
		
		@Override
		public String toString() {
			// Output leaves out the timestamp.
			return "Data [batteryLevel=" + batteryLevel + "]";
		}
	}
	
	void addListener(Listener listener);
	
	void removeListener(Listener listener);
	
	/**
	 * Sends a request to the device for battery data.
	 * @return false if not supported
	 */
	boolean sendReadBatteryData();
	
	/**
	 * Synchronous call to return the most recently received reading from the device.
	 * @return the most recent battery data
	 */
	Data getBatteryData();

}
