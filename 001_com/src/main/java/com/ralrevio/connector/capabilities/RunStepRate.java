package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.Rate;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;

/**
 * Interface implemented by capabilities in device that report step rate while running data.
 */
public interface RunStepRate extends Capability {

	/**
	 * Interface that must be implemented by classes that want to be notified of run step rate data updates.
	 */
	public interface Listener {
		/**
		 * Called when updated Run Step Rate data is received. Note that this may occur on a non-UI thread.
		 * 
		 * @param data Updated running step rate data received.
		 */
		public void onRunStepRateData(Data data);

		/**
		 * Called when the last reset has been confirmed.
		 */
		public void onRunStepRateDataReset();
	}

	/**
	 * Gets a containing the capability's run step rate data.
	 * 
	 * @return RunStepRate data object.
	 */
	public Data getRunStepRateData();

	/**
	 * Adds a listener to be notified of updated step rate data.
	 * 
	 * @param listener Class implementing the RunStepRate Capability Listener interface.
	 */
	public void addListener(Listener listener);

	/**
	 * Removes a previously added step rate data listener, which will no longer be called.
	 * 
	 * @param listener Previously added class implementing the RunStepRate Capability Listener interface.
	 * @see #addListener(Listener)
	 */
	public void removeListener(Listener listener);

	/**
	 * Resets the running step rate data.
	 */
	public void resetRunStepRateData();

	/**
	 * Contains data on step rate while running.
	 */
	public class Data extends Capability.Data {
		private final Rate stepRate;
		private final Rate avgStepRate;
		/**
		 * A double here, unlike the long count in RunSteps.Data, so fractional step counts are
		 * kept.
		 */
		private final double accumulatedSteps;
		private final TimePeriod accumulationPeriod;

		/**
		 * stepRate and avgStepRate are both of type Rate and adjacent, so swapping them compiles.
		 * The accumulationTime parameter is stored in accumulationPeriod.
		 */
		public Data(TimeInstant time, Rate stepRate, Rate avgStepRate, double accumulatedSteps, TimePeriod accumulationTime) {
			super(time);
			this.stepRate = stepRate;
			this.avgStepRate = avgStepRate;
			this.accumulatedSteps = accumulatedSteps;
			this.accumulationPeriod = accumulationTime;
		}

		/**
		 * @return Current step rate during running.
		 */
		public Rate getStepRate() {
			return stepRate;
		}

		/**
		 * @return Accumulated steps during running.
		 */
		public double getAccumulatedSteps() {
			return accumulatedSteps;
		}

		/**
		 * @return Accumulated period of time included in the accumulated steps.
		 */
		public TimePeriod getAccumulationPeriod() {
			return accumulationPeriod;
		}

		public Rate getAvgStepRate() {
			return avgStepRate;
		}

		@Override
		public String toString() {
			// accumulatedSteps is printed through sDecimalFormat rather than as a raw double.
			// avgStepRate is not printed.
			return "RunStepRate.Data [stepRate=" + stepRate + ", accumulatedSteps=" + sDecimalFormat.format(accumulatedSteps) + ", accumulationPeriod="
					+ accumulationPeriod + ", getTime()=" + getTime() + "]";
		}
	}
}
