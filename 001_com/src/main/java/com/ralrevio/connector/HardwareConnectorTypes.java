package com.ralrevio.connector;

/**
 * Connector base level types.
 * 
 * 
 */
public class HardwareConnectorTypes {

	/**
	 * The sensor types.
	 */
	public enum SensorType {
		/**
		 * The deprecated HardwareConnector methods that take a SensorType ignore it.
		 */
		BIKE_POWER,
		BIKE_SPEED,
		BIKE_CADENCE,
		BIKE_SPEED_CADENCE,
		FOOTPOD,
		HEARTRATE,
		DISPLAY,
	}
	
	/**
	 * The network capabilities of the HardwareConnector core API. The NetworkType is used across the Connector APIs as a parameter to identify certain connection methods.
	 */
	public enum NetworkType {
		/**
		 * Each id currently matches the constant's name(). Renaming a constant or changing an id
		 * breaks that match.
		 */
		BTLE ("BTLE"),
		ANT ("ANT"),
		SIM ("SIM");

		private final String id;

		private NetworkType(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}

		public boolean isBtle() {
			return this == NetworkType.BTLE;
		}
		
		public boolean isAnt() {
			return this == NetworkType.ANT;
		}
		
		public boolean isSim() {
			return this == NetworkType.SIM;
		}

	}
}
