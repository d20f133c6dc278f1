/*
 * Holds the connector layer's state values: whether a network's hardware can be used, where a
 * sensor connection stands, and which Bluetooth LE step made a connection fail.
 */
package com.ralrevio.connector;

/**
 * Connector base level enumerations.
 * 
 *
 */
public class HardwareConnectorEnums {

	/**
	 * The state of the hardware of a network.
	 */
	public enum HardwareConnectorState {
		HARDWARE_READY ,
		HARDWARE_NOT_SUPPORTED,
		HARDWARE_NOT_ENABLED,
		;

		/**
		 * Only HARDWARE_READY counts as ready; NOT_SUPPORTED and NOT_ENABLED both return false.
		 */
		public boolean ready() {
			return this == HARDWARE_READY;
		}
	}

	/**
	 * The state of a sensor connection.
	 */
	public enum SensorConnectionState {
		DISCONNECTED ,
		CONNECTING ,
		CONNECTED,
		DISCONNECTING,
	}
	
	/**
	 * Sensor connection error.
	 * 
	 */
	public enum SensorConnectionError {
		/**
		 * Each constant names a Bluetooth LE operation or condition rather than a numeric status.
		 */
		BTLE_CONFIGURE_CHARACTERISTICS_ERROR,
		BTLE_READ_CHARACTERISTICS_ERROR,
		BTLE_WRITE_DESCRIPTOR_ERROR,
		BTLE_DISCOVER_SERVICES_FAILURE,
		BTLE_CONNECT_GATT_TIMEOUT,
		BTLE_DISCOVER_SERVICES_TIMEOUT,
		BTLE_CONNECTION_LOST,
		BTLE_CONNECT_GATT_FAILURE,
		BTLE_CONNECT_GATT_EXCEPTION,
		BTLE_UNEXPECTED_DISCONNECT,
		BTLE_CONNECT_GATT_ENCRYPTED_NO_MITM,
		BTLE_CONNECT_GATT_UNKNOWN_ERROR,
		BTLE_DISABLED,
		BTLE_DESCRIPTOR_SET_VALUE_ERROR,
		BTLE_SET_CHARACTERISTIC_NOTIFICATION_ERROR,
		BTLE_CHARACTERISTIC_SET_VALUE_ERROR,
		BTLE_INTERUPTED,
		BTLE_UNEXPECTED_DFU_DEVICE,
		BTLE_WRITE_CHARACTERISTICS_ERROR,
	}
	
}
