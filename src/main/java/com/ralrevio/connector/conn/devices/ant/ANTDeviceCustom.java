/*
 * Abstract ANT device that only forwards its constructor arguments to ANTDevice; subclasses supply
 * everything else.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.content.Context;

import androidx.annotation.NonNull;

import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;

public abstract class ANTDeviceCustom extends ANTDevice {

	protected ANTDeviceCustom(@NonNull Context context, @NonNull ANTSensorConnectionParams antScanResult,
			@NonNull BaseDevice.Observer deviceObserver) {
		super(context, antScanResult, deviceObserver);
	}

}
