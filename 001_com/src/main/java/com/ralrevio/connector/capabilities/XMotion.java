package com.ralrevio.connector.capabilities;

import android.util.SparseArray;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;

/**
 * Interface implemented by capabilities in device that are capable of providing accumulated move data.
 */
public interface XMotion extends Capability {

	/**
	 * Device orientation information.
	 */
	public enum DeviceOrientation {
		/**
		 * Each constant has a fixed byte code from 0x00 to 0x06. fromCode looks constants up by
		 * these numbers, not by ordinal, so reordering the constants is safe but changing a code
		 * is not. If two constants shared a code, the later one in values() would win the lookup.
		 */
		NotAvailable(0x00), TopUp(0x01), TopDown(0x02), RightUp(0x03), RightDown(0x04), FaceUp(0x05), FaceDown(0x06);

		/**
		 * Lookup table from code to constant, built once in the static block below. It must be
		 * declared before that block: static fields initialise in source order, so a declaration
		 * placed after the block would leave the map null when the loop runs. An enum constructor
		 * cannot fill this table itself, because it may not read a non-constant static field.
		 */
		private final static SparseArray<DeviceOrientation>	orientationsByCode	= new SparseArray<DeviceOrientation>();
		private final int									code;
		static {
			// The constants are already built at this point, so values() returns all seven.
			for (DeviceOrientation orientation : DeviceOrientation.values()) {
				orientationsByCode.put(orientation.getCode(), orientation);
			}
		}

		private DeviceOrientation(int code) {
			this.code = code;
		}

		/**
		 * @return Byte code for this device orientation.
		 */
		public int getCode() {
			return code;
		}

		/**
		 * @param code Byte code.
		 * @return The device orientation corresponding to the given byte code.
		 */
		public static DeviceOrientation fromCode(int code) {
			// Returns null for any code not in the table. For example, fromCode(0x07) gives null,
			// not NotAvailable.
			return orientationsByCode.get(code);
		}

	}

	/**
	 * Interface that must be implemented by classes that want to be notified of accumulated motion data updates.
	 */
	public interface Listener {
		/**
		 * Called when updated accumulated motion data is received. Note that this may occur on a non-UI thread.
		 * 
		 * @param data Updated accumulated motion data received.
		 */
		public void onXMotionData(Data data);

		/**
		 * Called when the last accumulated motion data reset has been confirmed.
		 */
		public void onXMotionDataReset();

	}

	/**
	 * Accumulated values are counted since the last period reset, not since connection.
	 */
	public class Data extends Capability.Data {

		private final long accumMotionCount;
		private final TimeInstant lastMotionDeviceTime;
		private final TimePeriod accumMovingTime;
		private final TimePeriod accumCorrectPosTime;
		private final TimePeriod accumIncorrectPosTime;
		private final DeviceOrientation deviceOrientation;

		/**
		 * The four time values are easy to mix up. The three TimePeriod arguments are adjacent, so
		 * passing them in the wrong order compiles silently.
		 */
		public Data(TimeInstant time, long accumMotionCount, TimeInstant lastMotionDeviceTime, TimePeriod accumMovingTime,
				TimePeriod accumCorrectPosTime, TimePeriod accumIncorrectPosTime, DeviceOrientation deviceOrientation) {
			// Reception time goes to Capability.Data. lastMotionDeviceTime is separate and comes
			// from the device.
			super(time);

			this.accumMotionCount = accumMotionCount;
			this.lastMotionDeviceTime = lastMotionDeviceTime;
			this.accumMovingTime = accumMovingTime;
			this.accumCorrectPosTime = accumCorrectPosTime;
			this.accumIncorrectPosTime = accumIncorrectPosTime;
			this.deviceOrientation = deviceOrientation;
		}

		/**
		 * @return The accumulated time of correct position according the last period reset.
		 */
		public TimePeriod getAccumCorrectPosTime() {
			return accumCorrectPosTime;
		}

		/**
		 * @return The accumulated time of wrong position according the last period reset.
		 */
		public TimePeriod getAccumIncorrectPosTime() {
			return accumIncorrectPosTime;
		}

		/**
		 * @return The accumulated motion count according the last period reset.
		 */
		public long getAccumMotionCount() {
			return accumMotionCount;
		}

		/**
		 * @return The accumulated motion (or moving) time according the last period reset. Note: The device
		 * does not take into account the periods when the Device is not moving.
		 * (Resetting this period also resets AccumWrongPositionTime and AccumCorrectPositionTime)
		 */
		public TimePeriod getAccumMovingTime() {
			return accumMovingTime;
		}

		/**
		 * @return The enumeration that defines the device orientation.
		 */
		public DeviceOrientation getDeviceOrientation() {
			return deviceOrientation;
		}

		/**
		 * @return The timestamp for the last time the data was accumulated into the device storage.
		 */
		public TimeInstant getLastMotionDeviceTime() {
			return lastMotionDeviceTime;
		}

		@Override
		public String toString() {
			// Includes getTime() so that the reception time can be compared with
			// lastMotionDeviceTime.
			return "Data [accumCorrectPosTime=" + accumCorrectPosTime + ", accumIncorrectPosTime="
					+ accumIncorrectPosTime + ", accumMotionCount=" + accumMotionCount + ", accumMovingTime="
					+ accumMovingTime + ", deviceOrientation=" + deviceOrientation + ", lastMotionDeviceTime="
					+ lastMotionDeviceTime + ", getTime()=" + getTime() + "]";
		}

	}

	/**
	 * Adds a listener to be notified of updated accumulated motion data.
	 * 
	 * @param listener Class implementing the XMotion Capability Listener interface.
	 */
	public void addListener(Listener listener);

	/**
	 * Removes a previously added accumulated motion data listener, which will no longer be called.
	 * 
	 * @param listener Previously added class implementing the XMotion Capability Listener interface.
	 * @see #addListener(Listener)
	 */
	public void removeListener(Listener listener);

	/**
	 * Gets accumulated motion data last reported by the device.
	 * 
	 * @return {@link Data} object containing the capability's accumulated motion data.
	 */
	public Data getXMotionData();

	/**
	 * Resets accumulated motion data.
	 */
	public void resetXMotionData();

}
