package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;

/**
 * Interface implemented by capabilities in device that report running speed data.
 */
public interface RunSpeed extends Capability {

	/**
	 * Interface that must be implemented by classes that want to be notified of running speed data updates.
	 */
	public interface Listener {
		/**
		 * Called when updated running speed data is received. Note that this may occur on a non-UI thread.
		 * 
		 * @param data Updated running speed data received.
		 */
		public void onRunSpeedData(Data data);

		/**
		 * Called when the last running speed reset has been confirmed.
		 */
		public void onRunSpeedDataReset();
	}

	/**
	 * Gets a containing the capability's running speed data.
	 * 
	 * @return RunSpeed data object.
	 */
	public Data getRunSpeedData();

	/**
	 * Adds a listener to be notified of updated running speed data.
	 * 
	 * @param listener Class implementing the RunSpeed Capability Listener interface.
	 */
	public void addListener(Listener listener);

	/**
	 * Removes a previously added running speed data listener, which will no longer be called.
	 * 
	 * @param listener Previously added class implementing the RunSpeed Capability Listener interface.
	 * @see #addListener(Listener)
	 */
	public void removeListener(Listener listener);

	/**
	 * When called, will cause the device to reset its running speed data.
	 */
	public void resetRunSpeedData();

	/**
	 * Contains data on current and accumulated speeds while running.
	 */
	public class Data extends Capability.Data {
		private final Speed speed;
		private final Distance accumulatedDistance;
		private final TimePeriod accumulationPeriod;
		private final Speed avgSpeed;

		/**
		 * speed and avgSpeed are both of type Speed and sit next to each other, so swapping them
		 * compiles silently. Note that this order differs from the field declaration order.
		 */
		public Data(TimeInstant time, Speed speed, Speed avgSpeed, Distance accumulatedDistance,
				TimePeriod accumulationPeriod) {
			// Reception time goes to Capability.Data and is read back through getTime().
			super(time);
			this.speed = speed;
			this.avgSpeed = avgSpeed;
			this.accumulatedDistance = accumulatedDistance;
			this.accumulationPeriod = accumulationPeriod;
		}

		/**
		 * @return Speed calculation from device motion.
		 */
		public Speed getSpeed() {
			return speed;
		}

		/**
		 * @return Accumulated covered distance.
		 */
		public Distance getAccumulatedDistance() {
			return accumulatedDistance;
		}

		/**
		 * @return Accumulated period of time included in the covered distance.
		 */
		public TimePeriod getAccumulationPeriod() {
			return accumulationPeriod;
		}

		/**
		 * Kept separate from the instant value returned by getSpeed().
		 */
		public Speed getAvgSpeed() {
			return avgSpeed;
		}

		@Override
		public String toString() {
			// The label for accumulationPeriod is "accumulationTime", so search logs for that
			// text.
			return "Data [speed=" + speed + ", avgSpeed=" + avgSpeed + ", accumulatedDistance=" + accumulatedDistance
					+ ", accumulationTime=" + accumulationPeriod + ", getTime()=" + getTime() + "]";
		}
	}
}
