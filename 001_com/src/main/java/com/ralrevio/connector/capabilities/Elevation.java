/*
 * Declares an elevation capability whose readings are immutable Data holding a Distance and a
 * time, passed to Listeners and returned by getElevationData; calibrateElevation takes an
 * elevation as a Distance and returns a boolean.
 */
package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.TimeInstant;

public interface Elevation extends Capability {
	
	public static class Data extends Capability.Data {
		
		private final Distance elevation;

		public Data(TimeInstant time, Distance elevation) {
			super(time);
			this.elevation = elevation;
		}

		public Distance getElevation() {
			return elevation;
		}
		
		@Override
		public String toString() {
			return "ElevationData [elevation=" + elevation + ", getTime()=" + getTime() + "]";
		}
		
	}

	public interface Listener {
		
		void onElevationData(Data data);
		
	}
	
	void addListener(Listener listener);
	
	void removeListener(Listener listener);
	
	Data getElevationData();
	
	boolean calibrateElevation(Distance elevation);
	
}
