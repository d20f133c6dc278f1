/*
 * Wraps a discovered GATT service as one of the known service types, together with the
 * characteristics it recognizes. create reads a 16-bit code from the service UUID and looks it up
 * in Type; the constructor then keeps only the characteristics for which BTLECharacteristic.create
 * returns non-null, logging the rest as unsupported.
 */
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
 * A supported BTLE service together with its supported characteristics.
 */
public class BTLEService {

	// Known services, keyed by their 16-bit UUID code
	public enum Type {

		GENERAL(0x1800),
		GENERIC(0x1801),
		DEVICE(0x180A),
		BATTERY(0x180F),
		HEARTRATE(0x180D),
		LINK_LOSS(0x1803),
		TX_POWER(0x1804),
		THERMOMETER(0x1809),
		BLOOD_PRESSURE(0x1810),
		BLOOD_GLUCOSE(0x1808),
		CYC_SPEED_CADENCE(0x1816),
		CYC_POWER_METER(0x1818),
		RUN_SPEED_CADENCE(0x1814),


		FIRMWARE(0xEE01),
 		DISPLAY(0xEE02),
 		DATA_TRANSFER(0xEE03),

		SCALE(0x1901),
		IMMEDIATE_ALERT(0x1802),
		NORDIC_DFU(0x1530),
		WAHOO_DFU(0xEE0A),
		BOLT(0xEE06),
		GYMCONNECT(0xEE07);

		private final int code;

		private static final SparseArray<Type> codeMap = new SparseArray<>();
		static {
			for (Type type : values()) {
				if (type.code != 0) {
					codeMap.put(type.code, type);
				}
			}
		}

		Type(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		public static Type fromCode(int code) {
			// Returns null for any code not registered in codeMap.
			return codeMap.get(code);
		}

		public UUID getWahooUuid() {
			// The code is zero-padded to four uppercase hex digits, so DEVICE (0x180A) yields
			// "180A" and the UUID A026180A-0A7D-4AB3-97FA-F1500F9FEB8B.
			String str = String.format("%04x", code).toUpperCase(Locale.US);
			return UUID.fromString("A026" + str + "-0A7D-4AB3-97FA-F1500F9FEB8B");
		}

	}

	public static BTLEService create(BluetoothGattService gattService) {
		try {
			// Characters 4 to 8 hold the 16-bit code in both the standard layout and the A026
			// layout, e.g. "0000180d-0000-1000-8000-00805f9b34fb" gives "180d", parsed as 0x180D,
			// HEARTRATE.
			String uuidStr = gattService.getUuid().toString().substring(4, 8);
			int code = Integer.parseInt(uuidStr, 16);
			Type type = Type.fromCode(code);
			if (type == null) {
				return null;
			}
			return new BTLEService(gattService, type);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private final BluetoothGattService gattService;

	private final Type type;

	private final Logger logger;

	private final Collection<BTLECharacteristic> characteristics;

	private BTLEService(BluetoothGattService gattService, Type type) {
		this.gattService = gattService;
		this.type = type;

		this.logger = new Logger(BTLEService.class.getSimpleName() + " " + type);
		logger.d("alloc-construct");

		Collection<BTLECharacteristic> builderCharacteristics = new ArrayList<>();

		for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {
			BTLECharacteristic characteristic = BTLECharacteristic.create(gattCharacteristic);
			if (characteristic != null) {
				builderCharacteristics.add(characteristic);
			} else {
				logger.w("Unsupported characteristic " + gattCharacteristic.getUuid());
			}
		}

		// Callers get a read-only view, so the set of characteristics is fixed after construction.
		this.characteristics = Collections.unmodifiableCollection(builderCharacteristics);
	}

	public Collection<BTLECharacteristic> getCharacteristics() {
		return characteristics;
	}

	public Type getType() {
		return type;
	}

	public UUID getUuid() {
		return gattService.getUuid();
	}

	public BluetoothGattService getService() {
		return gattService;
	}

	@Override
	public String toString() {
		return type.toString();
	}

}
