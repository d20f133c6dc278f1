package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.TimeInstant;

/**
 * Interface implemented by capabilities in device that are capable of providing run smoothness data.
 */
public interface RunSmoothness extends Capability {

	/**
	 * Interface that must be implemented by classes that want to be notified of run smoothness data updates.
	 */
	public interface Listener {
		/**
		 * Called when updated Run Smoothness data is received. Note that this may occur on a non-UI thread.
		 * 
		 * @param data Updated running smoothness data received.
		 */
		public void onRunSmoothnessData(Data data);
	}

	/**
	 * Adds a listener to be notified of updated smoothness data.
	 * 
	 * @param listener Class implementing the Smoothness Capability Listener interface.
	 */
	public void addListener(Listener listener);

	/**
	 * Removes a previously added smoothness data listener, which will no longer be called.
	 * 
	 * @param listener Previously added class implementing the Smoothness Capability Listener interface.
	 * @see #addListener(Listener)
	 */
	public void removeListener(Listener listener);

	/**
	 * Enables running smoothness calculation.
	 */
	public void enableSmoothness();

	/**
	 * Enables running smoothness calculation using the speed reported by the given provider.
	 * 
	 * @param speedProvider Source of speed data.
	 */
	public void enableSmoothness(SpeedProvider speedProvider);

	/**
	 * Disables running smoothness calculation.
	 */
	public void disableSmoothness();

	/**
	 * Whether running smoothness calculation is enabled.
	 */
	public boolean isSmoothnessEnables();

	/**
	 * Gets a containing the capability's run smoothness data.
	 * 
	 * @return RunSmoothness data object.
	 */
	public Data getRunSmoothnessData();

	/**
	 * Contains run smoothness data.
	 */
	public class Data extends Capability.Data {
		/**
		 * Expected range is 0 to 1. The constructor does not check the range, so an out-of-range
		 * value is stored as given.
		 */
		private final double smoothness;
		/**
		 * Stored without any range check against the 0–2 codes.
		 */
		private final int color;
		/**
		 * The RunMotion.Data passed in is kept by reference and returned as is from
		 * getRunMotionData().
		 */
		private final RunMotion.Data runMotionData;

		public Data(TimeInstant time, double smoothness, int color, RunMotion.Data runMotionData) {
			super(time);
			this.smoothness = smoothness;
			this.color = color;
			this.runMotionData = runMotionData;
		}

		/**
		 * @return From 0 : pounding (low smoothness) to 1 : gliding (high smoothness)
		 */
		public double getSmoothness() {
			return smoothness;
		}

		/**
		 * @return 0 = bad ; 1 = average ; 2 = good.
		 */
		public int getColor() {
			return color;
		}

		public RunMotion.Data getRunMotionData() {
			return runMotionData;
		}

		@Override
		public String toString() {
			// Prints neither runMotionData nor getTime().
			return "RunSmoothness.Data [smoothness=" + smoothness + ", color=" + color + "]";
		}
	}
}
