/*
 * Builds the ANT+ sensor class for the params' ANT sensor type and starts its connection before
 * returning it. Each supported type maps to exactly one sensor class, which receives the same
 * context, params and observer. An unsupported type raises an AssertionError instead of returning
 * null.
 */
package com.ralrevio.connector.conn.devices;

import android.content.Context;

import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.conn.devices.antplus.sensor.AntPlusBikeCadenceSensor;
import com.ralrevio.connector.conn.devices.antplus.sensor.AntPlusBikePowerSensor;
import com.ralrevio.connector.conn.devices.antplus.sensor.AntPlusBikeSpeedSensor;
import com.ralrevio.connector.conn.devices.antplus.sensor.AntPlusCombinedBikeSpeedCadenceSensor;
import com.ralrevio.connector.conn.devices.antplus.sensor.AntPlusHeartRateSensor;
import com.ralrevio.connector.conn.devices.antplus.sensor.AntPlusSensor;
import com.ralrevio.connector.conn.devices.antplus.sensor.AntPlusStrideSpeedDistanceMonitor;

/**
 * Creates and connects the ANT+ sensor matching the ANT sensor type of the connection params.
 */
public class AntSensorFactory {
	
	public static GenericDevice create(Context context, ANTSensorConnectionParams connectionParams, GenericDevice.Observer observer) {
		AntPlusSensor sensor = null;
			
		// Each case must construct a sensor. A type without a case falls to default, leaving
		// sensor null.
		switch (connectionParams.getAntSensorType()) {
		case ANTPLUS_BIKE_CADENCE_SENSOR:
			sensor = new AntPlusBikeCadenceSensor(context, connectionParams, observer);
			break;
		case ANTPLUS_BIKE_POWER_SENSOR:
			sensor = new AntPlusBikePowerSensor(context, connectionParams, observer);
			break;
		case ANTPLUS_BIKE_SPEED_SENSOR:
			sensor = new AntPlusBikeSpeedSensor(context, connectionParams, observer);
			break;
		case ANTPLUS_COMBINED_BIKE_SPEED_CADENCE_SENSOR:
			sensor = new AntPlusCombinedBikeSpeedCadenceSensor(context, connectionParams, observer);
			break;
		case ANTPLUS_HEART_RATE_SENSOR:
			sensor = new AntPlusHeartRateSensor(context, connectionParams, observer);
			break;
		case ANTPLUS_STRIDE_SPEED_DISTANCE_MONITOR:
			sensor = new AntPlusStrideSpeedDistanceMonitor(context, connectionParams, observer);
			break;
		default:
			break;
		}
		
		if(null != sensor){
			// Callers receive a sensor whose connection has already been started with the same
			// context, so they should not expect to call connect themselves.
			sensor.connect(context);
		}else{
			// AssertionError is an Error, so callers catching Exception will not intercept it.
			throw new AssertionError("Unrecognized ANT sensor type " + connectionParams.getAntSensorType());
		}
		
		return sensor;
	}
}
