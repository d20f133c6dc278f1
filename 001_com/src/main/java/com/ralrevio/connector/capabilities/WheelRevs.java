package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.AngularSpeed;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;

/**
 * Interface implemented by capabilities in device that report wheel revolutions.
 */
public interface WheelRevs extends Capability {

	/**
	 * Interface that must be implemented by classes that want to be notified of wheel revolutions data updates.
	 */
	public interface Listener {
		/**
		 * Called when updated wheel revolutions data is received. Note that this may occur on a non-UI thread.
		 * 
		 * @param data Updated wheel revolutions data received.
		 */
		public void onWheelRevsData(Data data);
	}

	/**
	 * Gets a containing the capability's wheel revolutions data. Note that the device will start with accumulated
	 * period equal to zero, so this data object will be returned with wheel revolutions equal to zero until
	 * any of the following are true since it was connected to the device: the wheel speed is below a given
	 * minimum speed, the sensor is not exposed to magnetic interference, or the period of time included in the
	 * accumulated wheel revolutions is above a given maximum time.
	 * 
	 * @return WheelRevsData data object.
	 */
	public Data getWheelRevsData();

	/**
	 * Adds a listener to be notified of updated wheel revolutions data.
	 * 
	 * @param listener Class implementing the WheelRevs Capability Listener interface.
	 */
	public void addListener(Listener listener);

	/**
	 * Removes a previously added wheel revolutions data listener, which will no longer be called.
	 * 
	 * @param listener Previously added class implementing the WheelRevs Capability Listener interface.
	 * @see #addListener(Listener)
	 */
	public void removeListener(Listener listener);

	/**
	 * Contains data on revolutions of the wheel as well as instant wheel speed.
	 */
	public class Data extends Capability.Data {
		/**
		 * Device-side timestamp, kept separate from the reception time passed to super.
		 */
		private final TimeInstant deviceTime;
		/**
		 * The device's running revolution number. This is not the same value as accumWheelRevs.
		 */
		private final long wheelRevs;
		private final AngularSpeed wheelSpeed;
		private final long accumWheelRevs;
		private final TimePeriod accumWheelRevsPeriod;

		/**
		 * Two clocks are involved. receptionTime is read back through getTime(), while deviceTime
		 * is read back through getDeviceTime(). wheelRevs and accumWheelRevs are adjacent longs,
		 * so swapping them compiles silently.
		 */
		public Data(TimeInstant receptionTime, TimeInstant deviceTime, long wheelRevs, AngularSpeed wheelSpeed,
				long accumWheelRevs, TimePeriod accumWheelRevsPeriod) {
			super(receptionTime);
			this.deviceTime = deviceTime;
			this.wheelRevs = wheelRevs;
			this.wheelSpeed = wheelSpeed;
			this.accumWheelRevs = accumWheelRevs;
			this.accumWheelRevsPeriod = accumWheelRevsPeriod;
		}

		/**
		 * Starts at zero after connecting and stays zero until the conditions described on
		 * getWheelRevsData() are met.
		 */
		public long getAccumWheelRevs() {
			return accumWheelRevs;
		}

		public TimePeriod getAccumWheelRevsPeriod() {
			return accumWheelRevsPeriod;
		}

		/**
		 * @return Time at which the wheel revolution data was acquired.
		 */
		public TimeInstant getDeviceTime() {
			return deviceTime;
		}

		/**
		 * @return Last wheel revolution identification number as seen by the device.
		 */
		public long getWheelRevs() {
			return wheelRevs;
		}

		/**
		 * @return Instant wheel speed.
		 */
		public AngularSpeed getWheelSpeed() {
			return wheelSpeed;
		}

		@Override
		public String toString() {
			// The labels carry an m prefix that the field names do not, so search logs for the
			// label text.
			return "Data [mAccumWheelRevs=" + accumWheelRevs + ", mAccumWheelRevsPeriod=" + accumWheelRevsPeriod
					+ ", mDeviceTime=" + deviceTime + ", mWheelRevs=" + wheelRevs + ", mWheelSpeed=" + wheelSpeed
					+ ", getTime()=" + getTime() + "]";
		}
	}
}
