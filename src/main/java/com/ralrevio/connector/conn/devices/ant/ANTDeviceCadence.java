/*
 * Cadence-only ANT sensor: it passes hasSpeed false and hasCadence true to its parent and keeps a
 * logger named with its device number.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.content.Context;

import androidx.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;

class ANTDeviceCadence extends ANTBikeSpeedCadenceDevice {
	
	@SuppressWarnings("deprecation")
	@NonNull
	private final Logger L;
	
	private static final boolean HAS_SPEED = false;
	private static final boolean HAS_CADENCE = true;

	public ANTDeviceCadence(@NonNull Context context, @NonNull ANTSensorConnectionParams antScanResult, @NonNull BaseDevice.Observer deviceObserver) {
		super(context, antScanResult, deviceObserver, HAS_SPEED, HAS_CADENCE);
		
		// Assigned after the super constructor returns, so L() returns null until this line has
		// run.
		L = new Logger("ANTDeviceCadence:" + antScanResult.getDeviceNumber());
	}
	
	@Override
	public String toString() {
		return "ANTDeviceCadence [" + getDeviceNumber() + "]";
	}

	@Override
	protected Logger L() {
		return L;
	}

}
