/*
 * Static helpers that convert ANT+ plugin values into connector types. They turn battery status
 * into a BatteryLevel, plugin event timestamps in seconds into integer ticks, and a sensor type
 * plus component number into a ComponentType. The component lookup splits first on the ANT network
 * type, then on the device type, and for bike power and shifting devices on the component number.
 * Each enum switch ends in an AssertionError that is reached only by a constant with no case.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;
import com.ralrevio.connector.capabilities.Battery;
import com.ralrevio.connector.capabilities.SensorComponent.ComponentType;
import com.ralrevio.connector.conn.connections.params.ANTSensorType;
import com.ralrevio.connector.conn.profiles.AntPlusDeviceType;
import com.ralrevio.connector.conn.stacks.ant.ANTDeviceTypeShim;
import com.ralrevio.connector.conn.stacks.ant.ANTNetworkType;
import com.ralrevio.connector.pages.antplus.bikepower.ANTPlusBikePowerComponentType;
import com.ralrevio.connector.pages.antplus.shifting.ANTPlusShiftingComponentType;

import java.math.BigDecimal;

/**
 * Translates ANT+ values to connector types.
 */
class ANTComponentMapper {

	/**
	 * OK, GOOD and NEW all map to GOOD. INVALID, and any constant without a case, map to null, so
	 * callers must handle a missing level.
	 */
	@Nullable
	static Battery.BatteryLevel toBatteryLevel(@NonNull BatteryStatus antBatteryStatus) {
		switch (antBatteryStatus) {
			case CRITICAL:
				return Battery.BatteryLevel.CRITICAL;
			case OK:
			case GOOD:
			case NEW:
				return Battery.BatteryLevel.GOOD;
			case LOW:
				return Battery.BatteryLevel.LOW;
			case INVALID:
				return null;
		}
		return null;
	}

	/**
	 * Scales the timestamp by 1024 and truncates it to an int.
	 */
	static int toEventTime1024(@NonNull BigDecimal antTimestamp) {
		// intValue drops the fraction, so 1.2345 s gives 1264.128 and then 1264. A product beyond
		// the int range keeps only its low 32 bits.
		return antTimestamp.multiply(new BigDecimal(1024)).intValue();
	}

	/**
	 * Scales the timestamp by 2048 and truncates it to an int.
	 */
	static int toEventTime2048(@NonNull BigDecimal antTimestamp) {
		// Same truncation at twice the resolution: 1.2345 s gives 2528.256 and then 2528.
		return antTimestamp.multiply(new BigDecimal(2048)).intValue();
	}

	@NonNull
	static ComponentType toComponentType(@NonNull ANTPlusBikePowerComponentType componentType) {
		switch (componentType) {
			case LEFT_PEDAL:
				return ComponentType.LEFT_PEDAL;
			case RIGHT_PEDAL:
				return ComponentType.RIGHT_PEDAL;
			case UNKNOWN:
				return ComponentType.UNKNOWN;
		}
		// Reached only when the enum holds a constant with no case above, since every listed case
		// returns.
		throw new AssertionError("Unhandled Bike Power Component " + componentType);
	}

	@NonNull
	static ComponentType toComponentType(@NonNull ANTSensorType sensorType, int componentNumber) {
		final ANTNetworkType antNetworkType = sensorType.getAntNetworkType();
		final int deviceTypeCode = sensorType.getDeviceTypeCode();

		switch (antNetworkType) {
			case ANT_PLUS:
				return toAntComponentType(AntPlusDeviceType.fromRaw(deviceTypeCode),
						componentNumber);
			case SHIMANO:
				return toShimComponentType(ANTDeviceTypeShim.fromRaw(deviceTypeCode));
		}
		throw new AssertionError("Unhandled ANT network type " + antNetworkType);
	}

	@NonNull
	private static ComponentType toAntComponentType(@NonNull AntPlusDeviceType antDeviceType,
			int componentNumber) {
		// Device types fall into three groups: those treated as a whole system, those returning
		// UNKNOWN, and the two whose component number picks a specific part.
		switch (antDeviceType) {
			case CONTROL:
			case FITNESS_EQUIPMENT:
			case LIGHT_ELECTRIC_VEHICLE:
			case CONTROL_SHARED_CHANNEL:
			case BIKE_LIGHTS:
			case SUSPENSION:
			case UNKNOWN:
				return ComponentType.UNKNOWN;
			case ANTFS:
			case ENVIRONMENT_SENSOR_LEGACY:
			case MULTI_SPORT_SPEED_DISTANCE:
			case BLOOD_PRESSURE:
			case GEOCACHE_NODE:
			case ACTIVITY_MONITOR:
			case CONTINUOUS_GLUCOSE_MONITOR:
			case ENV_SENSOR:
			case RACQUET:
			case MUSCLE_OXYGEN:
			case BIKE_RADAR:
			case DROPPER_SEATPOST:
			case WEIGHT_SCALE:
			case HEART_RATE:
			case BIKE_SPEED_CADENCE:
			case BIKE_CADENCE:
			case BIKE_SPEED:
			case PRESSURE_SENSOR_ARRAY:
			case STRIDE_SPEED_DISTANCE:
				return ComponentType.SYSTEM;
			case BIKE_POWER:
				// A component number with no bike power code gives UNKNOWN rather than an error.
				final ANTPlusBikePowerComponentType bikePowerComponentType = ANTPlusBikePowerComponentType
						.fromCode(componentNumber);
				if (bikePowerComponentType != null) {
					return toComponentType(bikePowerComponentType);
				} else {
					return ComponentType.UNKNOWN;
				}
			case SHIFTING:
				// Same for shifting: an unrecognized number gives UNKNOWN.
				final ANTPlusShiftingComponentType shiftingComponentType = ANTPlusShiftingComponentType
						.fromCode(componentNumber);
				if (shiftingComponentType != null) {
					return toShiftingComponentType(shiftingComponentType);
				} else {
					return ComponentType.UNKNOWN;
				}
		}
		// Reached only by a device type with no case above. Adding a type to AntPlusDeviceType
		// requires a case here.
		throw new AssertionError("Unhandled ANT+ device type " + antDeviceType);
	}

	@NonNull
	private static ComponentType toShiftingComponentType(
			@NonNull ANTPlusShiftingComponentType antComponent) {
		// Each shifting component maps one-to-one onto the ComponentType constant of the same
		// name.
		switch (antComponent) {
			case UNKNOWN:
				return ComponentType.UNKNOWN;
			case SYSTEM:
				return ComponentType.SYSTEM;
			case FRONT_DERAILLEUR:
				return ComponentType.FRONT_DERAILLEUR;
			case REAR_DERAILLEUR:
				return ComponentType.REAR_DERAILLEUR;
			case LEFT_SHIFTER:
				return ComponentType.LEFT_SHIFTER;
			case RIGHT_SHIFTER:
				return ComponentType.RIGHT_SHIFTER;
			case EXTENSION_SHIFTER_ONE:
				return ComponentType.EXTENSION_SHIFTER_ONE;
			case LEFT_EXTENSION_SHIFTER_ONE:
				return ComponentType.LEFT_EXTENSION_SHIFTER_ONE;
			case RIGHT_EXTENSION_SHIFTER_ONE:
				return ComponentType.RIGHT_EXTENSION_SHIFTER_ONE;
			case EXTENSION_SHIFTER_TWO:
				return ComponentType.EXTENSION_SHIFTER_TWO;
			case LEFT_EXTENSION_SHIFTER_TWO:
				return ComponentType.LEFT_EXTENSION_SHIFTER_TWO;
			case RIGHT_EXTENSION_SHIFTER_TWO:
				return ComponentType.RIGHT_EXTENSION_SHIFTER_TWO;
		}
		throw new AssertionError("Unhandled Shifting Component " + antComponent);
	}

	@NonNull
	private static ComponentType toShimComponentType(@NonNull ANTDeviceTypeShim shimDevice) {
		// Only the DI2 device type counts as a whole system; UNKNOWN stays UNKNOWN.
		switch (shimDevice) {
			case UNKNOWN:
				return ComponentType.UNKNOWN;
			case DI2:
				return ComponentType.SYSTEM;
		}
		throw new AssertionError("Unhandled Shimano device type " + shimDevice);
	}
}
