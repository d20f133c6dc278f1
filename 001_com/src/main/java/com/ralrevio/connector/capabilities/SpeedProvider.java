/*
 * Defines a source of timestamped speed samples: getSpeedData returns a Data value, and registered
 * Listeners receive Data through onSpeedData.
 */
package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.datatypes.TimeInstant;

public interface SpeedProvider {

	/**
	 * Immutable pair of a time and a speed that does not extend Capability.Data, so it keeps its
	 * own time field.
	 */
	public class Data {
		private final TimeInstant time;

		private final Speed speed;

		public Data(TimeInstant time, Speed speed) {
			this.time = time;
			this.speed = speed;
		}

		public Speed getSpeed() {
			return speed;
		}

		public TimeInstant getTime() {
			return time;
		}

		@Override
		public String toString() {
			return "Data [time=" + time + ", speed=" + speed + "]";
		}
	}

	public interface Listener {
		public void onSpeedData(Data data);
	}

	public Data getSpeedData();

	public void addListener(Listener listener);

	public void removeListener(Listener listener);

}
