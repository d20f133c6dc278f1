/*
 * Declares a capability for accumulated bike energy, carried with its time in an immutable Data
 * that goes to Listeners and is returned by getBikeEnergyData.
 */
package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.Energy;
import com.ralrevio.common.datatypes.TimeInstant;

/**
 * Represents a sensor device that is aware of the energy expended by a bike rider
 */
public interface BikeEnergy extends Capability {

	public interface Listener {
		
		void onBikeEnergyData(Data data);
	}
	
	public static class Data extends Capability.Data {
		
		/**
		 * Stored as passed, with no null check.
		 */
		private final Energy accumulatedEnergy;

		public Data(TimeInstant time, Energy accumulatedEnergy) {
			super(time);
			this.accumulatedEnergy = accumulatedEnergy;
		}

		public Energy getAccumulatedEnergy() {
			return accumulatedEnergy;
		}
		
		@Override
		public String toString() {
			// Prints only the energy, not the time from the superclass.
			return "Data [accumulatedEnergy=" + accumulatedEnergy + "]";
		}
	}
	
	void addListener(Listener listener);
	
	void removeListener(Listener listener);
	
	Data getBikeEnergyData();

}
