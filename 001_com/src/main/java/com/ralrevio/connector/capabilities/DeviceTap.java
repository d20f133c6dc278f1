package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.TimeInstant;

public interface DeviceTap extends Capability {
	
	public enum TapType {
		SINGLE,
		DOUBLE
	}
	
	public interface Listener {
		
		void onDeviceTapData(DeviceTap.Data data);
		
		void onDeviceTapDataReset(TapType tapType);
	}
	
	/**
	 * Immutable tap count for one tap type, with the time from Capability.Data. The count is a
	 * long.
	 */
	public static class Data extends Capability.Data {
		
		private final TapType tapType;
		
		private final long accumulatedTaps;

		public Data(TimeInstant time, TapType tapType, long accumulatedTaps) {
			super(time);
			this.tapType = tapType;
			this.accumulatedTaps = accumulatedTaps;
		}

		public TapType getTapType() {
			return tapType;
		}

		public long getAccumulatedTaps() {
			return accumulatedTaps;
		}
		
		@Override
		public String toString() {
			// Output leaves out the timestamp.
			return "DeviceTap.Data [tapType=" + tapType + ", accumulatedTaps=" + accumulatedTaps + "]";
		}
	}
	
	void addListener(Listener listener);
	
	void removeListener(Listener listener);
	
	/**
	 * Synchronous call to return the most recently received reading from the device.
	 * @return the most recent tap data of the given type
	 */
	Data getDeviceTapData(TapType tapType);
	
	/**
	 * Takes one TapType, so single and double taps are reset separately.
	 */
	void resetDeviceTapData(TapType tapType);

}
