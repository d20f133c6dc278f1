/*
 * Wraps Android GATT characteristics in a typed object keyed by the four hex digits at positions 4
 * to 7 of the UUID string. Type holds the known codes, which are put into a lookup table when the
 * enum loads. create resolves a raw characteristic to a Type and returns null for unknown ones,
 * and the constructor wraps its supported descriptors through BTLEDescriptor.create. Helpers split
 * the raw value into an opcode byte and a response payload, and equality is by UUID.
 */
package com.ralrevio.connector.conn.devices.btle.util;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.util.SparseArray;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.util.Convert;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.UUID;

public class BTLECharacteristic {

	private static final Logger log = new Logger(BTLECharacteristic.class.getSimpleName());

	public enum Type {
		GENERAL_DEVICE_NAME(0x2a00),
		GENERAL_APPEARANCE(0x2a01),
		GENERAL_PERIPHERAL_PRIVACY_FLAG(0x2a02),
		GENERAL_RECONNECTION_ADDRESS(0x2a03),
		GENERAL_PERIPHERAL_PREF_CONN_PARAMS(0x2a04),
		GENERIC_SERVICE_CHANGED(0x2a05),
		
		DEVICE_SYSTEM_ID(0x2a23),
		DEVICE_MODEL_NUMBER(0x2a24),
		DEVICE_SERIAL_NUMBER(0x2a25), 
		DEVICE_FIRMWARE_REV(0x2a26), 
		DEVICE_HARDWARE_REV(0x2a27),
		DEVICE_SOFTWARE_REV(0x2a28),
		DEVICE_MANUFACTURER_NAME(0x2a29),
		DEVICE_REGULATORY_CERT_DATA_LIST(0x2a2a),
		DEVICE_PNP_ID(0x2A50), 

		BATTERY_LEVEL(0x2a19),
		BATTERY_POWER_STATE(0x2a1a),
		BATTERY_LEVEL_STATE(0x2a1b),
		
		HEARTRATE_MEASUREMENT(0x2a37),
		HEARTRATE_BODY_SENSOR_LOCATION(0x2a38),
		LINKLOSS_ALERT_LEVEL(0x2A06),
		TX_POWER_LEVEL(0X2A07),
		
		THERMOMETER_MEASUREMENT(0x2a1c),
		THERMOMETER_TYPE(0x2a1d),
		THERMOMETER_INTERMEDIATE_TEMP(0x2a1e),
		THERMOMETER_MEASUREMENT_INTERVAL(0x2a21),
		
		BLOOD_PRESSURE_MEASUREMENT(0x2a35),
		BLOOD_PRESSURE_FEATURE(0x2a49),
		BLOOD_PRESSURE_INTERMEDIATE_CUFF_PRESSURE(0x2a36),
		
		BLOOD_GLUCOSE_MEASUREMENT(0x2a18),
		BLOOD_GLUCOSE_MEASUREMENT_CONTEXT(0x2a34),
		BLOOD_GLUCOSE_FEATURE(0x2a51),
		BLOOD_GLUCOSE_RECORD_ACCESS_CONTROL_POINT(0x2a52),
		
		CYC_SPEED_CADENCE_MEASUREMENT(0x2a5b),
		CYC_SPEED_CADENCE_FEATURE(0x2a5c),
		CYC_SPEED_CADENCE_SENSOR_LOCATION(0x2a5d),
		CYC_SPEED_CADENCE_CONTROL_POINT(0x2a55),
		CYC_SPEED_CADENCE_WAHOO_CONTROL_POINT(0xEB8b),
		
		CYC_POWER_METER_MEASUREMENT_DEPRECATED(0x2B00),
		CYC_POWER_METER_MEASUREMENT(0x2A63),
		CYC_POWER_METER_CONTROL_POINT(0x2A66),
		CYC_POWER_METER_WAHOO_CONTROL_POINT(0xe005),
		
		ENVIRONMENTAL_PRESSURE(0x1902),
		ENVIRONMENTAL_TEMPERATURE(0x1903),
				
		RUN_SPEED_CADENCE_MEASUREMENT(0x2a53),
		RUN_SPEED_CADENCE_FEATURE(0x2a54),
		RUN_SPEED_CADENCE_WAHOO_TREADMILL_CONTROL_POINT(0xE008),
		
		FIRMWARE_CONTROL_POINT(0xe002),
		FIRMWARE_DEBUG(0xe004),
		
		WAHOO_CONNECTION_CONTROL_POINT(0xE009),
		
		DISPLAY_CONTROL_POINT(0xE006),
		DISPLAY_WAHOO_SERIAL_TRANSFER_CONTROL_POINT(0xE00A),
		DISPLAY_WAHOO_ENVIRONMENTAL(0xE00B),

		DATA_TRANSFER_CONTROL_POINT(0xE007),
		
		SCALE_MEASUREMENT(0x2B01),
		SCALE_CONTROL_POINT(0xE003),
		
		TICKRX_CONTROL_POINT(0xE00C),
		TICKRX_MOTION_ANALYSIS(0xE00D),
		TICKRX_MOTION_ANALYSIS_CUMULATIVE(0xE00E),
		
		NORDIC_DFU_CONTROL_POINT("00001531-1212-efde-1523-785feabcd123"), // nrf Dfu
		NORDIC_DFU_PACKET("00001532-1212-efde-1523-785feabcd123"), 

		SUPPORTED_NEW_ALERT_CATEGORY(0x2A47),
		SUPPORTED_UNREAD_ALERT_CATEGORY(0x2A48),
		NEW_ALERT(0x2A46),
		ALERT_NOTIFICATION_CONTROL_POINT(0x2A44),
		CURRENT_TIME(0x2A2B),
		LOCAL_TIME_INFORMATION(0x2A0F),
	
		;
		
		/**
		 * code is always set, but uuid is set only for types built from a full UUID string, and
		 * create(Type) depends on that.
		 */
		private final int code;
		private final UUID uuid;
		private static final SparseArray<Type> typesByCode = new SparseArray<Type>();

		static {
			// If two types shared a code, the one declared later would overwrite the earlier
			// entry.
			for (Type type : values()) {
				typesByCode.put(type.getCode(), type);
			}
		}

		private Type(int code){
			this.code = code;
			this.uuid = null;
		}
		
		private Type(String uuidStr){
			this.uuid = UUID.fromString(uuidStr);
			// The code comes from the same UUID characters that lookups use, so fromUuid finds
			// these types too.
			this.code = codeFromUuid(uuid);
		}
		
		public int getCode() {
			return code;
		}
		
		public UUID getUuid(){
			return uuid;
		}
		
		public static Type fromUuid(UUID uuid) {
			return fromCode(codeFromUuid(uuid));
		}

		public static Type fromCode(int code) {
			return typesByCode.get(code);
		}
	}
	
	private static final int codeFromUuid(UUID uuid){
		// For a UUID whose string starts "00002a37", characters 4 to 7 are "2a37", parsed as hex
		// to 0x2a37, which maps to HEARTRATE_MEASUREMENT. The other digits are ignored, so any
		// UUID with those four digits matches.
		String code = uuid.toString().substring(4, 8);
		return Integer.parseInt(code, 16);
	}

	/**
	 * Takes a raw Android BluetoothGattCharacteristic {@link BluetoothGattCharacteristic} and creates a
	 * {@link BTLECharacteristic} object.
	 * 
	 * @return null if the raw characteristic is not a known type.
	 */
	public static BTLECharacteristic create(BluetoothGattCharacteristic rawChar) {
		// A null raw characteristic or unparsable UUID digits end in the catch block, so every
		// failure becomes a null return.
		try {
			Type type = Type.fromUuid(rawChar.getUuid());
			
			if (type == null) {
				return null;
			}
			
			return new BTLECharacteristic(rawChar, type);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public static BTLECharacteristic create(Type type){
		// Only types built from a UUID string have a uuid, so all others return null. The new
		// characteristic has no descriptors, and it goes through create so its type is resolved
		// from the UUID again.
		if(type.getUuid() != null){
			BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(type.getUuid(), BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_READ|BluetoothGattCharacteristic.PERMISSION_WRITE);
			
			return BTLECharacteristic.create(characteristic);
		}
		
		return null;
	}
	
	private final BluetoothGattCharacteristic rawCharacteristic;
	private final Type type;
	private final Collection<BTLEDescriptor> descriptors;

	private BTLECharacteristic(BluetoothGattCharacteristic rawCharacteristic, Type type){
		this.rawCharacteristic = rawCharacteristic;
		this.type = type;
		
		Collection<BTLEDescriptor> tmpDescs = new ArrayList<BTLEDescriptor>();
		
		// Descriptors unknown to BTLEDescriptor are logged and dropped, so they don't stop
		// construction.
		for (Object next : rawCharacteristic.getDescriptors()) {
			BluetoothGattDescriptor rawDesc = (BluetoothGattDescriptor) next;

			BTLEDescriptor desc = BTLEDescriptor.create(rawDesc);
			
			if (desc != null) {
				tmpDescs.add(desc);
			} else {
				log.w("construct Unsupported descriptor " + rawDesc.getUuid());
			}
		}

		// Wrapped as unmodifiable so callers of getDescriptors can't change the list.
		descriptors = Collections.unmodifiableCollection(tmpDescs);
	}

	public Type getType() {
		return type;
	}

	public BluetoothGattCharacteristic getRawCharacteristic() {
		return rawCharacteristic;
	}

	@Override
	public String toString() {
		return "BTLECharacteristic [" + type + ", " + rawCharacteristic.getUuid() + "]";
	}

	/**
	 * Returns the descriptor of the specified type, null if it is not supported
	 */
	public BTLEDescriptor getDescriptor(BTLEDescriptor.Type descType) {
		// A linear scan that returns the first match; null means no supported descriptor of that
		// type is present.
		for (BTLEDescriptor desc : descriptors) {
			if (desc.isType(descType)) {
				return desc;
			}
		}
		
		return null;
	}
	
	public boolean containsDescriptor(BTLEDescriptor.Type descType){
		return getDescriptor(descType) != null;
	}

	public boolean isType(BTLECharacteristic.Type typeIn) {
		// type is never null here, because create rejects unknown UUIDs.
		return getType().equals(typeIn);
	}
	
	public Collection<BTLEDescriptor> getDescriptors(){
		return descriptors;
	}
	
	public byte getOpCode(){
		try {
			// A null or empty value throws inside the try and yields 0x00, which looks the same as
			// a real zero opcode.
			return getRawCharacteristic().getValue()[0];
		} catch (Exception e) {
			e.printStackTrace();
			return 0x00;
		}
	}
	
	public byte[] getCommandResponseBytes(){
		try {
			byte[] value = getRawCharacteristic().getValue();
			
			// For a value {0x10, 0x01, 0x05} this returns {0x01, 0x05}. A one-byte value gives an
			// empty array, while an empty or null value throws and the method returns null.
			return Arrays.copyOfRange(value, 1, value.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}

	private UUID getUuid(){
		return rawCharacteristic.getUuid();
	}
	
	/**
	 * Hash and equality use only the raw characteristic's UUID, so two wrappers around different
	 * raw objects with the same UUID compare equal. Type needs no check, since it follows from the
	 * UUID.
	 */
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

		BTLECharacteristic other = (BTLECharacteristic) obj;

		if (getUuid() == null) {
			if (other.getUuid() != null)
				return false;
		} else if (!getUuid().equals(other.getUuid()))
			return false;

		return true;
	}

	public String getValueHumanReadable(){
		return Convert.bytesToHexString(getRawCharacteristic().getValue());
	}
}
