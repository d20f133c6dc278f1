/*
 * Wraps Android GATT descriptors with a Type resolved from the four hex digits at positions 4 to 7
 * of the UUID string, using a lookup table filled when Type loads. create returns null for unknown
 * codes and for any exception, and BTLECharacteristic relies on this to drop unsupported
 * descriptors. Equality and hash use only the raw descriptor's UUID.
 */
package com.ralrevio.connector.conn.devices.btle.util;

import android.bluetooth.BluetoothGattDescriptor;
import android.util.SparseArray;

import java.util.UUID;

public class BTLEDescriptor {
	
	public enum Type {
		HRS(0x180d),
		NONE(0x0000),
		CHARACTERISTIC_EXTENDED_PROPERTIES(0x2900),
		CHARACTERISTIC_USER_DESCRIPTION(0x2901),
		CLIENT_CHARACTERISTIC_CONFIGURATION(0x2902),
		SERVER_CHARACTERISTIC_CONFIGURATION(0x2903),
		CHARACTERISTIC_PRESENTATION_FORMAT(0x2904),
		CHARACTERISTIC_AGGREGATE_FORMAT(0x2905),
		VALID_RANGE(0x2906),
		EXTERNAL_REPORT_REFERENCE(0x2907), 
		REPORT_REFERENCE(0x2908),
		NUMBER_OF_DIGITS(0x2909),
		TRIGGER_SETTING(0x290a);
	
		private final int code;
		private static final SparseArray<Type> typesByCode = new SparseArray<Type>();

		static {
			for (Type type : values()) {
				typesByCode.put(type.getCode(), type);
			}
		}

		private Type(int code){
			this.code = code;
		}
		
		public int getCode() {
			return code;
		}

		public static Type fromCode(int code) {
			// Returns null for a code not in the table.
			return typesByCode.get(code);
		}
	}
	
	public static BTLEDescriptor create(BluetoothGattDescriptor rawDescriptor) {
		try {		
			// For a UUID string starting "00002902", characters 4 to 7 give "2902", which maps to
			// CLIENT_CHARACTERISTIC_CONFIGURATION. The remaining digits are not checked.
			Type type = Type.fromCode(Integer.parseInt(rawDescriptor.getUuid().toString().substring(4, 8), 16));
			
			if (type == null) {
				return null;
			}
		
			return new BTLEDescriptor(rawDescriptor, type);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	private final BluetoothGattDescriptor rawDescriptor;
	private final Type type;
	
	private BTLEDescriptor(BluetoothGattDescriptor rawDescriptor, Type type){
		this.rawDescriptor = rawDescriptor;
		this.type = type;
	}
	
	public BluetoothGattDescriptor getRawDescriptor(){
		return rawDescriptor;
	}
	
	public Type getType(){
		return type;
	}

	
	@Override
	public String toString() {
		return "BTLEDescriptor [" + type + ", " + rawDescriptor.getUuid() + "]";
	}

	public boolean isType(Type type) {
		// this.type is never null, because create never builds a descriptor without a type.
		return this.type.equals(type);
	}

	private UUID getUuid(){
		return rawDescriptor.getUuid();
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((getUuid() == null) ? 0 : getUuid().hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;

		BTLEDescriptor other = (BTLEDescriptor) obj;

		if (getUuid() == null) {
			if (other.getUuid() != null)
				return false;
		} else if (!getUuid().equals(other.getUuid()))
			return false;

		return true;
	}
	
}
