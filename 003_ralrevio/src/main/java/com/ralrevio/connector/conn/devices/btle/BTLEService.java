package com.ralrevio.connector.conn.devices.btle;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.SparseArray;

import com.ralrevio.common.log.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;

/**
 * Wrapper for BluetoothGattService providing strongly typed features.
 * <p>
 * Both standard and Wahoo defined services are supported.
 * 
 */
public class BTLEService {

	/**
	 * Standard and Wahoo defined service types.
	 */
	public enum Type {
		/** gatt.generic_access 	**/ GENERAL(0x1800),
		/** gatt.generic_attribute 	**/ GENERIC(0x1801),
		/** gatt.device_information **/ DEVICE(0x180a),
		/** gatt.battery_service 	**/ BATTERY(0x180F),
		/** gatt.heart_rate 		**/ HEARTRATE(0x180D), 
		/** gatt.link_loss 			**/ LINK_LOSS(0x1803), 
		/** gatt.tx_power 			**/ TX_POWER(0x1804), 
		/** gatt.health_thermometer **/ THERMOMETER(0x1809), 
		/** gatt.blood_pressure 	**/ BLOOD_PRESSURE(0x1810), 
		/** gatt.glucose 		**/ BLOOD_GLUCOSE(0x1808),
		/** gatt.cycling_speed...**/ CYC_SPEED_CADENCE(0x1816), 
		/** gatt.cycling_power 	**/ CYC_POWER_METER(0x1818), 
		/** gatt.running_speed...**/ RUN_SPEED_CADENCE(0x1814), 
		/**
		 * Non-standard codes used with getWahooUuid. For example, 0xEE01 gives
		 * "A026EE01-0A7D-4AB3-97FA-F1500F9FEB8B".
		 */
		FIRMWARE(0xEE01), 
		DISPLAY(0xEE02), 
		DATA_TRANSFER(0xEE03),

		ADV_FITNESS_MACHINE(0xEE0B),

		SCALE(0x1901), 
		/** gatt.immediate_alert 	**/ IMMEDIATE_ALERT(0x1802), 
		/** gatt.nordic_legacy_dfu **/ NORDIC_DFU(0x1530),

		WAHOO_DFU(0xEE0A),

		BOLT(0xEE06),

		GYMCONNECT(0xEE07);

		/**
		 * Short service code.
		 */
		private final int code;

		Type(int code) {
			this.code = code;
		}

		static final private SparseArray<Type> CODE_LOOKUP = new SparseArray<>();

		static {
			// Initialise lookup once at class loading
			for (Type type : values()) {
				// No constant has code 0, so every type is registered. Codes must be unique: a
				// duplicate would replace the earlier entry, and fromCode would return the later
				// constant.
				if (type.code != 0) {
					CODE_LOOKUP.put(type.code, type);
				}
			}
		}

		public int getCode() {
			return this.code;
		}

		public static Type fromCode(int code) {
			return CODE_LOOKUP.get(code);
		}

		/**
		 * Builds a UUID for any type, including the standard ones. For example, HEARTRATE gives
		 * "A026180D-...". A new UUID is created on each call.
		 */
		public UUID getWahooUuid() {
			String str = String.format("%04x", code).toUpperCase(Locale.US);
			String uuid = "A026" + str + "-0A7D-4AB3-97FA-F1500F9FEB8B";
			return UUID.fromString(uuid);
		}
	}

	// =============================================================================================

	private final Logger L;

	private final Type mType;

	private final BluetoothGattService mService;

	private final Collection<BTLECharacteristic> mBTLECharacteristics;

	private BTLEService(BluetoothGattService service, Type type) {
		mService = service;
		mType = type;
		L = new Logger("BTLEService " + type);

		L.d("alloc-construct");

		// Characteristics that BTLECharacteristic.create rejects are logged and left out. The
		// resulting collection is read-only and may be empty.
		Collection<BTLECharacteristic> tmp = new ArrayList<>();
		for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
			BTLECharacteristic btleCharacteristic = BTLECharacteristic.create(characteristic);
			if (btleCharacteristic != null) {
				tmp.add(btleCharacteristic);
			} else {
				L.w("Unsupported characteristic " + characteristic.getUuid());
			}
		}
		mBTLECharacteristics = Collections.unmodifiableCollection(tmp);
	}

	/**
	 * Get the supported characteristics of this service. May be empty.
	 */
	public Collection<BTLECharacteristic> getCharacteristics() {
		return mBTLECharacteristics;
	}

	public Type getType() {
		return mType;
	}

	/**
	 * Get the UUID of this service.
	 */
	public UUID getUuid() {
		return mService.getUuid();
	}

	/**
	 * Get the wrapped BluetoothGattService.
	 */
	public BluetoothGattService getService() {
		return mService;
	}

	@Override
	public String toString() {
		return mType.toString();
	}

	/**
	 * Create a BTLEService instance wrapping the BluetoothGattService,
	 * or null if its type is not supported.
	 */
	public static BTLEService create(BluetoothGattService service) {
		try {
			// Standard "0000xxxx-..." and "A026xxxx-..." UUIDs both carry the short code in
			// characters 4 to 8, so a single lookup covers both. A standard 0x180D UUID and
			// "A026180D-..." therefore both map to HEARTRATE.
			String shortCode = service.getUuid().toString().substring(4, 8);

			int i = Integer.parseInt(shortCode, 16);
			BTLEService.Type type = BTLEService.Type.fromCode(i);

			if (type == null) {
				return null;
			} else {
				return new BTLEService(service, type);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
