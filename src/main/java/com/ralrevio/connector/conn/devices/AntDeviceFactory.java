/*
 * Turns ANT connection params into a device by dispatching on the ANT connection type and
 * delegating to the sensor factory.
 */
package com.ralrevio.connector.conn.devices;

import android.content.Context;

import com.ralrevio.connector.conn.connections.params.ANTConnectionParams;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;

/**
 * A factory for creating ANT devices from ANTConnectionParams.
 */
public class AntDeviceFactory {
	
	public static  GenericDevice create(Context context, ANTConnectionParams connectionParams, GenericDevice.Observer observer) {
		GenericDevice device = null;
		
		// Only SENSOR yields a device. Any other type leaves device null and ends in the
		// AssertionError below.
		switch (connectionParams.getAntConnectionType()) {
		case SENSOR:
			device = AntSensorFactory.create(context, (ANTSensorConnectionParams) connectionParams, observer);
			break;
		default:
			break;
		}
		
		if(null == device){
			throw new AssertionError("Unrecognized ANT connection type " + connectionParams.getAntConnectionType());
		}
		
		return device;
	}

}
