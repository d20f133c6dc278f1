/*
 * Declares a capability reporting a top and a bottom dead spot angle, stamped with the time held
 * in Capability.Data; implementations hand each Data to Listeners and also return one from
 * getBikeDeadSpotAnglesData.
 */
package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.Angle;
import com.ralrevio.common.datatypes.TimeInstant;

public interface BikeDeadSpotAngles extends Capability {
	
	public interface Listener {
		
		void onBikeDeadSpotAnglesData(Data data);
	}
	
	/**
	 * All fields are final and set once in the constructor, so a Data cannot change after it
	 * reaches a Listener; nothing here checks the angles for null.
	 */
	public static class Data extends Capability.Data {
		
		private final Angle topDeadSpotAngle;
		
		private final Angle bottomDeadSpotAngle;

		public Data(TimeInstant time, Angle topDeadSpotAngle, Angle bottomDeadSpotAngle) {
			super(time);
			this.topDeadSpotAngle = topDeadSpotAngle;
			this.bottomDeadSpotAngle = bottomDeadSpotAngle;
		}

		public Angle getTopDeadSpotAngle() {
			return topDeadSpotAngle;
		}

		public Angle getBottomDeadSpotAngle() {
			return bottomDeadSpotAngle;
		}
		
		@Override
		public String toString() {
			return "Data [topDeadSpotAngle=" + topDeadSpotAngle + ", bottomDeadSpotAngle=" + bottomDeadSpotAngle + "]";
		}
	}
	
	void addListener(Listener listener);
	
	void removeListener(Listener listener);
	
	Data getBikeDeadSpotAnglesData();

}
