package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;

/**
 * Interface implemented by capabilities in device that report accumulated steps while running data.
 */
public interface RunSteps extends Capability {

	/**
	 * Interface that must be implemented by classes that want to be notified of running steps data updates.
	 */
	public interface Listener {
		/**
		 * Called when updated run steps data is received. Note that this may occur on a non-UI thread.
		 * 
		 * @param data Updated run steps data received.
		 */
		public void onRunStepsData(Data data);

		/**
		 * Called when the last reset has been confirmed.
		 */
		public void onRunStepsDataReset();
	}

	/**
	 * Gets a containing the capability's run steps data.
	 * 
	 * @return RunSteps data object.
	 */
	public Data getRunStepsData();

	/**
	 * Adds a listener to be notified of updated steps data.
	 * 
	 * @param listener Class implementing the RunSteps Capability Listener interface.
	 */
	public void addListener(Listener listener);

	/**
	 * Removes a previously added run steps data listener, which will no longer be called.
	 * 
	 * @param listener Previously added class implementing the RunSteps Capability Listener interface.
	 * @see #addListener(Listener)
	 */
	public void removeListener(Listener listener);

	/**
	 * Resets the running steps data.
	 */
	public void resetRunStepsData();

	/**
	 * Contains data on accumulated steps while running.
	 */
	public class Data extends Capability.Data {
		/**
		 * A whole-step count, unlike the double used in RunStepRate.Data.
		 */
		private final long accumulatedSteps;
		private final TimePeriod accumulationPeriod;

		/**
		 * The accumulationTime parameter is stored in accumulationPeriod.
		 */
		public Data(TimeInstant time, long accumulatedSteps, TimePeriod accumulationTime) {
			// Reception time goes to Capability.Data and is read back through getTime().
			super(time);
			this.accumulatedSteps = accumulatedSteps;
			this.accumulationPeriod = accumulationTime;
		}

		/**
		 * @return Accumulated steps during running.
		 */
		public long getAccumulatedSteps() {
			return accumulatedSteps;
		}

		/**
		 * @return Accumulated period of time included in the accumulated steps.
		 */
		public TimePeriod getAccumulationPeriod() {
			return accumulationPeriod;
		}

		@Override
		public String toString() {
			// Includes getTime() alongside the counts.
			return "RunSteps.Data [accumulatedSteps=" + accumulatedSteps + ", accumulationPeriod="
					+ accumulationPeriod + ", getTime()=" + getTime() + "]";
		}
	}
}
