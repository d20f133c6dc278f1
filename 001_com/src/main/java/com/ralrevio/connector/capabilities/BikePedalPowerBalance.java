/*
 * Declares a capability for pedal power balance, whose Data extends BikePower.Data, so each
 * reading carries the instantaneous power and time from that class plus a balance percentage.
 */
package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.Power;
import com.ralrevio.common.datatypes.TimeInstant;

public interface BikePedalPowerBalance extends Capability {
	
	public interface Listener {
		
		void onBikePedalPowerBalanceData(Data data);
	}
	
	/**
	 * As a subclass of BikePower.Data, this object can be passed wherever a BikePower.Data is
	 * expected.
	 */
	public static class Data extends BikePower.Data {
		
		private final float pedalPowerBalancePercent;

		public Data(TimeInstant time, Power instantaneousPower, float pedalPowerBalancePercent) {
			super(time, instantaneousPower);
			this.pedalPowerBalancePercent = pedalPowerBalancePercent;
		}

		public float getPedalPowerBalancePercent() {
			return pedalPowerBalancePercent;
		}
		
		@Override
		public String toString() {
			// Uses the inherited getters, since the power and time fields belong to the
			// superclasses.
			return "BikePedalPowerBalance.Data [pedalPowerBalancePercent=" + pedalPowerBalancePercent + ", getInstantaneousPower()=" + getInstantaneousPower() + ", getTime()="
					+ getTime() + "]";
		}
	}
	
	void addListener(Listener listener);
	
	void removeListener(Listener listener);
	
	Data getBikePedalPowerBalanceData();

}
