/*
 * Wraps an Android GATT service whose 16-bit UUID matches a known Type, with its supported
 * characteristics built once when it is made. create is the only way to get one: it reads the
 * short UUID from the service's UUID string, looks it up in Type's code table, and returns null
 * for unknown or unparsable ids.
 */
package com.ralrevio.connector.conn.devices.btle.util;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.SparseArray;

import com.ralrevio.common.log.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class BTLEService {
	
	private final Logger logger;
	
	private final BluetoothGattService gattService; // NOT NULL
	
	/**
	 * Unmodifiable and filled once in the constructor; characteristics that
	 * BTLECharacteristic.create rejects are left out.
	 */
	private final Collection<BTLECharacteristic> characteristics;
	
	private final BTLEService.Type type;
	
	public enum Type2 {
		
	}
	
	/**
	 * Services by their 16-bit UUID
	 */
	public enum Type
	{
		GENERAL(0x1800),
		GENERIC(0x1801),
		DEVICE(0x180a),
		
		BATTERY(0x180f),
		HEARTRATE(0x180d),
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
		;
		
		/**
		 * Filled once from values() in the static block below, keyed by each constant's 16-bit
		 * code.
		 */
		private static final SparseArray<Type> BY_CODE = new SparseArray<Type>();
		
		static {
			for (Type type : Type.values()) {
				BY_CODE.put(type.getCode(), type);
			}
		}
	
		private final int code;
	
		private Type(int code) {
			this.code = code;
		}
		
		public int getCode() {
			return code;
		}
	
		public static Type fromCode(int code) {
			// Returns null for any code with no constant.
			return BY_CODE.get(code);
		}
		
	}

	/**
	 * @param serviceForType a BluetoothGattService
	 * @return the corresponding BTLEService or null if unsupported
	 */
	public static BTLEService create(BluetoothGattService serviceForType) {
		try {
			// For "0000180f-0000-1000-8000-00805f9b34fb" this takes "180f", which parses as hex to
			// 0x180f and maps to BATTERY.
			String serviceId = serviceForType.getUuid().toString().substring(4, 8);
			Type type = BTLEService.Type.fromCode(Integer.parseInt(serviceId, 16));
			if (type == null) return null;
			return new BTLEService(serviceForType, type);
		} catch (Exception e) {
			// Any failure in reading or parsing the id is printed and turned into a null result.
			e.printStackTrace();
			return null;
		}
	}
	
	// PRIVATE ----------------------------------------------------------------------------------------------------------
	
	/**
	 * @param gatttService BluetoothGattService NOT NULL
	 * @param type Type NOT NULL
	 */
	private BTLEService(BluetoothGattService gatttService, BTLEService.Type type) {
		gattService = gatttService;
		this.type = type;
		
		logger = new Logger(BTLEService.class.getSimpleName() + " " + type);
		logger.d("alloc-construct");
		
		Collection<BTLECharacteristic> tempCharacteristics = new ArrayList<>();
		List<BluetoothGattCharacteristic> rawCharacteristics = gatttService.getCharacteristics();
		for (BluetoothGattCharacteristic rawCharacteristic : rawCharacteristics) {
			BTLECharacteristic characteristic = BTLECharacteristic.create(rawCharacteristic);
			if (characteristic != null) {
				tempCharacteristics.add(characteristic);
			} else {
				// Unsupported characteristics are logged and dropped, not kept raw.
				logger.w("Unsupported characteristic " + rawCharacteristic.getUuid());
			}
		}
		
		characteristics = Collections.unmodifiableCollection(tempCharacteristics);
	}
	
	// API ----------------------------------------------------------------------------------------------------------
	
	public Collection<BTLECharacteristic> getCharacteristics() {
		return characteristics;
	}
	
	public BTLEService.Type getType() {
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
		return "BTLEService [mType=" + type + ", UUID=" + gattService.getUuid() + "]";
	}

}
