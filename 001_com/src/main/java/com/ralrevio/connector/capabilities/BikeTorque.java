/*
 * Declares a capability for torque accumulated on a bike, with the period it built up over and
 * whether it came from the crank, the wheel or an unknown source. Readings travel as immutable
 * Data to Listeners and through getBikeTorqueData.
 */
package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.datatypes.Torque;

/**
 * Represents a sensor device that is aware of the accumulated torque applied on a bike.
 */
public interface BikeTorque extends Capability {
	
	/**
	 * The constants are in alphabetical order, so ordinal() gives CRANK 0, UNKNOWN 1 and WHEEL 2.
	 */
	public enum TorqueSource {
		CRANK,
		UNKNOWN,
		WHEEL
	}
	
	public interface Listener {
		
		void onBikeTorqueData(Data data);
	}
	
	public static class Data extends Capability.Data {
		
		private final Torque accumulatedTorque;
		
		private final TimePeriod accumulatedTorquePeriod;
		
		private final TorqueSource accumulatedTorqueSource;

		/**
		 * The parameters run torque, period, source; the assignments below run in another order,
		 * which has no effect because each field is set on its own.
		 */
		public Data(TimeInstant time, Torque accumulatedTorque, TimePeriod accumulatedTorquePeriod, TorqueSource accumulatedTorqueSource) {
			super(time);
			this.accumulatedTorque = accumulatedTorque;
			this.accumulatedTorqueSource = accumulatedTorqueSource;
			this.accumulatedTorquePeriod = accumulatedTorquePeriod;
		}

		public Torque getAccumulatedTorque() {
			return accumulatedTorque;
		}

		public TimePeriod getAccumulatedTorquePeriod() {
			return accumulatedTorquePeriod;
		}

		public TorqueSource getAccumulatedTorqueSource() {
			return accumulatedTorqueSource;
		}
		
		@Override
		public String toString() {
			// Leaves out the accumulated period and the time, so the output shows only torque and
			// source.
			return "Data [accumulatedTorque=" + accumulatedTorque + ", accumulatedTorqueSource=" + accumulatedTorqueSource + "]";
		}
	}
	
	void addListener(Listener listener);
	
	void removeListener(Listener listener);
	
	Data getBikeTorqueData();

}
