package com.ralrevio.connector;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class HardwareConnectorTypes {

	/**
	 * Sensor source types
	 */
	public enum SensorType {
		BIKE_POWER(0x01),

		BIKE_SPEED(0x02),

		BIKE_CADENCE(0x03),

		BIKE_SPEED_CADENCE(0x04),

		FOOTPOD(0x05),

		HEARTRATE(0x06),

		DISPLAY(0x07),

		GPS(0x08),

		BOLT(0x09),

		/** Sensor is a barometric sensor */
		BAROM(0x0a),

		/** Sensor is a temperature sensor */
		TEMP(0x0b),

		/** Sensor is an accelerometer sensor */
		ACCEL(0x0c),

		/** Sensor is an ancs receiver */
		ANCS(0x0d),

		/** Sensor is fitness equipment */
		FITNESS_EQUIP(0x0e),

		/** Sensor is a muscle oxygen sensor */
		MUSCLE_OXYGEN(0x0f),

		/** Sensor is a gear selection device */
		GEAR_SELECTION(0x10),

		/** Sensor is a DFU (Device Firmware Update) engine */
		DFU(0x11),

		/** Sensor is a tire pressure sensor */
		TYRE_PRESSURE(0x12),

		/** Sensor is a headwind sensor */
		HEADWIND(0x13),

		;

		/**
		 * VALUES and CODE_LOOKUP must be declared above the static block, which reads both.
		 */
		@NonNull
		public static final SensorType[]			VALUES		= SensorType.values();

		@NonNull
		private static SparseArray<SensorType>	CODE_LOOKUP	= new SparseArray<SensorType>();
		static {
			for (SensorType val : VALUES) {
				// A repeated code aborts class initialisation, so adding a value with a reused
				// code breaks every use of SensorType.
				if (CODE_LOOKUP.indexOfKey(val.code) >= 0) {
					throw new AssertionError("Non unique code " + val.code);
				}
				CODE_LOOKUP.put(val.code, val);
			}
		}

		private final int code;

		SensorType(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		/**
		 * Returns null for unlisted codes, for example 0x00 or 0x14.
		 */
		@Nullable
		public static SensorType fromCode(int code) {
			return CODE_LOOKUP.get(code);
		}

	}

	/**
	 * Codes 0..5 are checked for uniqueness when the class loads.
	 */
	public enum NetworkType {

		/** BTLE */
		BTLE(0, "BTLE"),

		/** ANT or ANT+ */
		ANT(1, "ANT"),

		/** Android GPS */
		GPS(2, "GPS"),

		/** Simulation */
		SIM(3, "SIM"),

		/** Internal data source, not backed by real hardware connectivity */
		INTERNAL(4, "INTERNAL"),

		/** ANT Shimano E-shifters */
		ANT_SHIMANO(5, "ANT_SHIMANO"),

		;

		@NonNull
		public static final NetworkType[]		VALUES		= NetworkType.values();

		@NonNull
		private static SparseArray<NetworkType>	CODE_LOOKUP	= new SparseArray<NetworkType>();
		static {
			for (NetworkType pt : VALUES) {
				if (CODE_LOOKUP.indexOfKey(pt.code) >= 0) {
					throw new AssertionError("Non unique code");
				}
				CODE_LOOKUP.put(pt.code, pt);
			}
		}

		private final int code;

		/**
		 * Each key matches its constant's name.
		 */
		@NonNull
		private final String key;

		NetworkType(int code, @NonNull String key) {
			this.code = code;
			this.key = key;
		}

		public int getCode() {
			return code;
		}

		@NonNull
		public String getKey() {
			return key;
		}

		/**
		 * isAnt covers both ANT variants, while isAntPlus matches plain ANT only.
		 */
		public boolean isAnt() {
			return this == ANT || this == ANT_SHIMANO;
		}

		public boolean isAntShimano() {
			return this == ANT_SHIMANO;
		}

		public boolean isAntPlus() {
			return this == ANT;
		}

		public boolean isBtle() {
			return this == BTLE;
		}

		public boolean isGps() {
			return this == GPS;
		}

		public boolean isInternal() {
			return this == INTERNAL;
		}

		public boolean isSim() {
			return this == SIM;
		}

		/**
		 * Returns null for unlisted codes, for example 6.
		 */
		@Nullable
		public static NetworkType fromCode(int code) {
			return CODE_LOOKUP.get(code);
		}

	}

}
