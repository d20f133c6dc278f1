/*
 * Declares a capability for ambient readings, pairing a Temperature and a Pressure under one time
 * in an immutable Data that implementations pass to Listeners and return from getEnvironmentData.
 */
package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.Pressure;
import com.ralrevio.common.datatypes.Temperature;
import com.ralrevio.common.datatypes.TimeInstant;

public interface Environment extends Capability {
	
	/**
	 * Both values share a single timestamp, and the constructor stores whatever it is given
	 * without checking for null.
	 */
	public static class Data extends Capability.Data {
		
		private final Temperature temperature;
		
		private final Pressure pressure;

		public Data(TimeInstant time, Temperature temperature, Pressure pressure) {
			super(time);
			this.temperature = temperature;
			this.pressure = pressure;
		}

		public Temperature getTemperature() {
			return temperature;
		}

		public Pressure getPressure() {
			return pressure;
		}
		
		@Override
		public String toString() {
			return "EnvironmentData [temperature=" + temperature + ", pressure=" + pressure + ", getTime()=" + getTime() + "]";
		}
		
	}

	public interface Listener {
		
		void onEnvironmentData(Data data);
		
	}
	
	void addListener(Listener listener);
	
	void removeListener(Listener listener);
	
	Data getEnvironmentData();
	
}
