package com.ralrevio.connector.conn.devices;

import android.content.Context;

import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.conn.connections.params.ANTConnectionParams;
import com.ralrevio.connector.conn.connections.params.BTLEConnectionParams;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.SIMConnectionParams;
import com.ralrevio.connector.conn.devices.btle.BTLEDevice;
import com.ralrevio.connector.conn.devices.sim.SIMDevice;

/**
 * Creates the GenericDevice matching the network type of a ConnectionParams.
 */
public abstract class GenericDeviceFactory {

    /**
     * Create a GenericDevice subclass using connection info extracted from a
     * ConnectionParam
     * 
     * @param context the android context
     * @param connectionParams a ConnectionParam instance encapsulating connection info
     * @param observer the Observer (callback) for the resulting device
     * @return a GenericDevice subclass (BTLEDevice, an ANT sensor, or SIMDevice) based on the type of ConnectionParams given
     */
    public static GenericDevice create(Context context, ConnectionParams connectionParams, GenericDevice.Observer observer) {
    	
        // A null connectionParams throws NullPointerException here.
        final HardwareConnectorTypes.NetworkType networkType = connectionParams.getNetworkType();
        // Each cast assumes the params object is the subclass for its network type; a mismatch
        // throws ClassCastException.
        if (networkType == HardwareConnectorTypes.NetworkType.BTLE) {
            // REGISTER BTLE
            final BTLEConnectionParams btleConnectionParams = (BTLEConnectionParams) connectionParams;
            return new BTLEDevice(context, btleConnectionParams, observer);
            
        } else if (networkType == HardwareConnectorTypes.NetworkType.ANT) {
            // REGISTER ANT
            return AntDeviceFactory.create(context, (ANTConnectionParams)connectionParams, observer);
            
        } else if (networkType == HardwareConnectorTypes.NetworkType.SIM) {
            // REGISTER SIM
            final SIMConnectionParams simConnectionParams = (SIMConnectionParams) connectionParams;
            return new SIMDevice(context, simConnectionParams, observer);
        }

        // Reached only for a network type with no branch above.
        throw new AssertionError("Unexpected NetworkType " + networkType.toString());
    }
}
