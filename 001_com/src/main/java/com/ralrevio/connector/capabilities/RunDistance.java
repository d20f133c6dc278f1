package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;

/**
 * Interface implemented by capabilities in device that report running distance data.
 */
public interface RunDistance extends Capability {

	/**
	 * Interface that must be implemented by classes that want to be notified of running distance data updates.
	 */
	public interface Listener {
		/**
		 * Called when updated running distance data is received. Note that this may occur on a non-UI thread.
		 * 
		 * @param data Updated running distance data received.
		 */
		public void onRunDistanceData(Data data);

		/**
		 * Called when the last running distance reset has been confirmed.
		 */
		public void onRunDistanceDataReset();
	}

	/**
	 * Gets a containing the capability's last distance data.
	 * 
	 * @return RunDistance data object.
	 */
	public Data getRunDistanceData();

	/**
	 * Adds a listener to be notified of updated distance data.
	 * 
	 * @param listener Class implementing the RunDistance Capability Listener interface.
	 */
	public void addListener(Listener listener);

	/**
	 * Removes a previously added distance data listener, which will no longer be called.
	 * 
	 * @param listener Previously added class implementing the RunDistance Capability Listener interface.
	 * @see #addListener(Listener)
	 */
	public void removeListener(Listener listener);

	/**
	 * When called, will cause the device to reset its running distance data.
	 */
	public void resetRunDistanceData();

	/**
	 * Contains data on distance accumulated while running.
	 */
	public class Data extends Capability.Data {
		/**
		 * The fields are final and there are no setters, so a Data object never changes after it
		 * is built.
		 */
		private final Distance accumulatedDistance;
		private final TimePeriod accumulationPeriod;

		/**
		 * No argument is checked, so a null passed here comes back unchanged from its getter.
		 */
		public Data(TimeInstant time, Distance accumulatedDistance, TimePeriod accumulationPeriod) {
			// The reception time is kept by Capability.Data and read back through getTime().
			super(time);
			this.accumulatedDistance = accumulatedDistance;
			this.accumulationPeriod = accumulationPeriod;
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

		@Override
		public String toString() {
			// The log line includes getTime(), so samples can be matched to when they were
			// received.
			return "RunDistance.Data [accumulatedDistance=" + accumulatedDistance + ", accumulationPeriod="
					+ accumulationPeriod + ", getTime()=" + getTime() + "]";
		}
	}
}
