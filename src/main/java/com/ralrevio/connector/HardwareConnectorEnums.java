package com.ralrevio.connector;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class HardwareConnectorEnums {

	public enum HardwareConnectorState {

		/** Hardware in a usable state */
		HARDWARE_READY(0),

		/** Hardware not present on device */
		HARDWARE_NOT_SUPPORTED(1),

		/** Hardware is present on device but not enabled in device Settings */
		HARDWARE_NOT_ENABLED(2),

		;
		@NonNull
		public static final HardwareConnectorState[] VALUES = HardwareConnectorState.values();

		/**
		 * Codes are narrowed to a byte, so they must stay within -128..127. A code of 200 would be
		 * stored as -56 and never match fromCode(200).
		 */
		private final byte code;

		HardwareConnectorState(int code) {
			this.code = (byte) code;
		}

		public byte getCode() {
			return code;
		}

		/**
		 * This is a linear scan that returns null for unknown codes. Unlike the other enums here,
		 * uniqueness is not checked.
		 */
		@Nullable
		public static HardwareConnectorState fromCode(int code) {
			for (HardwareConnectorState val : VALUES) {
				if (val.code == code) {
					return val;
				}
			}
			return null;
		}

		/**
		 * Only NOT_SUPPORTED counts as unsupported. NOT_ENABLED is supported but not ready.
		 */
		public boolean isSupported() {
			return this != HARDWARE_NOT_SUPPORTED;
		}

		public boolean ready() {
			return this == HARDWARE_READY;
		}
	}

	/**
	 * Unlike the other enums here, these values carry no numeric code.
	 */
	public enum SensorConnectionError {

		/** BTLE GATT failed to configure the enabled characteristics */
		BTLE_CONFIGURE_CHARACTERISTICS_ERROR,

		/** BTLE GATT failed to read a characteristic */
		BTLE_READ_CHARACTERISTICS_ERROR,

		/** BTLE GATT failed to write a descriptor */
		BTLE_WRITE_DESCRIPTOR_ERROR,

		/** BTLE discoverServices() failed */
		BTLE_DISCOVER_SERVICES_FAILURE,

		/** connectGatt() failed to complete connecting to the service */
		BTLE_CONNECT_GATT_TIMEOUT,

		/** discoverServices() failed to complete within timeout */
		BTLE_DISCOVER_SERVICES_TIMEOUT,

		/** BTLE Connection was disconnected by lower levels layers */
		BTLE_CONNECTION_LOST,

		/** connectGatt() failed to connect to the service */
		BTLE_CONNECT_GATT_FAILURE,

		BTLE_CONNECT_GATT_EXCEPTION,

		BTLE_UNEXPECTED_DISCONNECT,

		/** Encrypted connection (Man in the Middle avoidance) could not take place */
		BTLE_CONNECT_GATT_ENCRYPTED_NO_MITM,

		BTLE_CONNECT_GATT_UNKNOWN_ERROR,

		/** BTLE is disabled on this device */
		BTLE_DISABLED,

		/** Setting the BTLE Descriptor value failed */
		BTLE_DESCRIPTOR_SET_VALUE_ERROR,

		/** Enabling notification for a specific BTLE Characteristic failed */
		BTLE_SET_CHARACTERISTIC_NOTIFICATION_ERROR,

		/** Setting the BTLE Characteristic value failed since unsupported */
		BTLE_CHARACTERISTIC_SET_VALUE_ERROR,

		/**
		 * BTLE not connected reason is user pressed STOP/RESET button in front end so disconnect soon
		 */
		BTLE_INTERUPTED,

		/** BTLE not connected reason is device is running DFU but not same device user selected */
		BTLE_UNEXPECTED_DFU_DEVICE,

		/** WRITE characteristic failed */
		BTLE_WRITE_CHARACTERISTICS_ERROR,

		/** RequestMTUFailed */
		BTLE_REQUEST_MTU_TIMEOUT,

		;

	}

	public enum SensorConnectionState {

		/** Sensor Disconnected */
		DISCONNECTED(0),

		/** Connection Workflow executing */
		CONNECTING(1),

		/** Connected and ready to use */
		CONNECTED(2),

		/** Disconnecting */
		DISCONNECTING(3),

		;

		/**
		 * VALUES and CODE_LOOKUP must be declared above the static block. Below it, the loop would
		 * see null.
		 */
		@NonNull
		public static final SensorConnectionState[]			VALUES		= SensorConnectionState.values();

		@NonNull
		private static SparseArray<SensorConnectionState>	CODE_LOOKUP	= new SparseArray<SensorConnectionState>();
		static {
			for (SensorConnectionState val : VALUES) {
				// A duplicate code throws during class initialisation, so the enum cannot load at
				// all.
				if (CODE_LOOKUP.indexOfKey(val.code) >= 0) {
					throw new AssertionError("Non unique code");
				}
				CODE_LOOKUP.put(val.code, val);
			}
		}

		private final int code;

		SensorConnectionState(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		/**
		 * Returns null for any code not listed, for example 4 or -1.
		 */
		@Nullable
		public static SensorConnectionState fromCode(int code) {
			return CODE_LOOKUP.get(code);
		}

		public boolean isConnected() {
			return this == CONNECTED;
		}

		public boolean isConnecting() {
			return this == CONNECTING;
		}

		public boolean isDisconnected() {
			return this == DISCONNECTED;
		}

		public boolean isDisconnecting() {
			return this == DISCONNECTING;
		}

	}

}
