package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.Rate;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;

/**
 * Interface implemented by capabilities in device that are capable of providing run motion data (after the user starts running).
 */
public interface RunMotion extends Capability {

	/**
	 * Interface that must be implemented by classes that want to be notified of motion data updates.
	 */
	public interface Listener {
		/**
		 * Called when updated motion data is received. Note that this may occur on a non-UI thread.
		 * 
		 * @param data Updated motion data received.
		 */
		public void onRunMotionData(Data data);

		/**
		 * Called when the last reset has been confirmed.
		 */
		public void onRunMotionDataReset();
	}

	/**
	 * Gets a containing the capability's motion data.
	 * 
	 * @return Last RunMotion data object.
	 */
	public Data getRunMotionData();

	/**
	 * Adds a listener to be notified of updated motion data.
	 * 
	 * @param listener Class implementing the RunMotion Capability Listener interface.
	 */
	public void addListener(Listener listener);

	/**
	 * Removes a previously added motion data listener, which will no longer be called.
	 * 
	 * @param listener Previously added class implementing the RunMotion Capability Listener interface.
	 * @see #addListener(Listener)
	 */
	public void removeListener(Listener listener);

	/**
	 * Resets the running motion data.
	 */
	public void resetRunMotionData();

	/**
	 * Contains data on accumulated data accumulated while running.
	 */
	public class Data extends Capability.Data {

		private final TimePeriod avgGroundContactTime;
		private final Distance avgVerticalOscillation;
		private final TimeInstant motionDeviceTime;
		/**
		 * Compare this count across consecutive samples to find dropped packets. For example, 41
		 * followed by 44 means two samples were lost.
		 */
		private final long motionCount;
		private final double motionPowerX;
		private final double motionPowerY;
		private final double motionPowerZ;
		private final Rate stepRate;

		/**
		 * The parameter order differs from the field order. avgGroundType is stored as
		 * avgGroundContactTime and deviceTime as motionDeviceTime. The three power values are
		 * adjacent doubles, so passing X, Y and Z in the wrong order still compiles and goes
		 * unnoticed.
		 */
		public Data(TimeInstant time, TimeInstant deviceTime, long motionCount, Rate stepRate, double powerX, double powerY,
				double powerZ, TimePeriod avgGroundType, Distance avgVerticalOscillation) {
			// time is the reception time kept by Capability.Data, separate from motionDeviceTime,
			// which comes from the device's own clock.
			super(time);
			this.motionDeviceTime = deviceTime;
			this.motionCount = motionCount;
			this.stepRate = stepRate;
			this.motionPowerX = powerX;
			this.motionPowerY = powerY;
			this.motionPowerZ = powerZ;
			this.avgGroundContactTime = avgGroundType;
			this.avgVerticalOscillation = avgVerticalOscillation;
		}

		/**
		 * @return Running average ground contact time of the current run.
		 */
		public TimePeriod getAvgGroundContactTime() {
			return avgGroundContactTime;
		}

		/**
		 * @return Running average vertical oscillation of the current run.
		 */
		public Distance getAvgVerticalOscillation() {
			return avgVerticalOscillation;
		}

		/**
		 * @see com.ralrevio.connector.packets.dcp.response.DCPR_RunMotionPacket
		 * @return The counter for the motion data (step count) transmitted to host. This can be used to discover dropped packets.
		 */
		public long getMotionCount() {
			return motionCount;
		}

		/**
		 * @see com.ralrevio.connector.packets.dcp.response.DCPR_RunMotionPacket
		 * @return The device 1/1024 utime time that this data was computed.
		 */
		public TimeInstant getMotionDeviceTime() {
			return motionDeviceTime;
		}

		/**
		 * @see com.ralrevio.connector.packets.dcp.response.DCPR_RunMotionPacket
		 * @return The average power (in %) of left to right Axis During a step, a high value indicates the correct posture.
		 */
		public double getMotionPowerX() {
			return motionPowerX;
		}

		/**
		 * @see com.ralrevio.connector.packets.dcp.response.DCPR_RunMotionPacket
		 * @return The average power (in %) of down to up axis. Durina a step, it represen.ts the vertical
		 * force that the athlete acts on the ground.
		 */
		public double getMotionPowerY() {
			return motionPowerY;
		}

		/**
		 * @see com.ralrevio.connector.packets.dcp.response.DCPR_RunMotionPacket
		 * @return The average power (in %) of back to front axis. During a step, a high value usually
		 * indicates the correct posture. A low value generally implies a heel landings.
		 */
		public double getMotionPowerZ() {
			return motionPowerZ;
		}

		/**
		 * @see com.ralrevio.connector.packets.dcp.response.DCPR_RunMotionPacket
		 * @return 0.1 step value to correctly display the Step Rate. There is a down-sampling of the
		 * latest meaningful value. Value 0xFFFF is at “true” step rate (per min) < 1.0 . Value 0x0 is
		 * for “Step rate is avail able” consider previous value.
		 */
		public Rate getStepRate() {
			return stepRate;
		}

		@Override
		public String toString() {
			// The labels carry an m prefix that the field names do not, so search logs for the
			// label text. getTime() is not printed here.
			return "Data [mAvgGroundContactTime=" + avgGroundContactTime + ", mAvgVerticalOscillation="
					+ avgVerticalOscillation + ", mDeviceTime=" + motionDeviceTime + ", mMotionCount=" + motionCount
					+ ", mMotionPowerX=" + motionPowerX + ", mMotionPowerY=" + motionPowerY + ", mMotionPowerZ="
					+ motionPowerZ + ", mStepRate=" + stepRate + "]";
		}
	}
}
