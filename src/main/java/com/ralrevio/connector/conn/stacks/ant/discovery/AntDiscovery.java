/*
 * Abstract base for ANT discovery backends: it keeps the Context and DiscoveryCallback given at
 * construction, exposes them to subclasses, and leaves start, stop, isRunning and isAvailable to
 * them.
 */
package com.ralrevio.connector.conn.stacks.ant.discovery;

import android.content.Context;

import com.ralrevio.connector.conn.connections.params.ANTConnectionParams;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;

/**
 * Base Class for Low Level Discovery on a Network.
 */
abstract class AntDiscovery {

	/**
	 * Subclasses report each found device and later RSSI changes through this callback, keyed by
	 * network type, sensor type and ANT device number.
	 */
	protected interface DiscoveryCallback {

		void onDeviceFound(ANTConnectionParams.AntNetworkType networkType, ANTSensorConnectionParams.AntSensorType sensorType, int antDeviceNumber, boolean alreadyConnected, String deviceDisplayName);

		void onRssiUpdated(int rssi, ANTConnectionParams.AntNetworkType networkType, ANTSensorConnectionParams.AntSensorType sensorType, int antDeviceNumber);

	}

    private final Context context;

    private final DiscoveryCallback listener;

    AntDiscovery(Context context, DiscoveryCallback listener) {
        this.context = context;
        this.listener = listener;
    }

    protected Context getContext() { return context; }

    protected DiscoveryCallback getListener() { return listener; }

    abstract void start();

    abstract boolean isRunning();

    abstract void stop();

    abstract boolean isAvailable();



}
