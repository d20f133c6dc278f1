/*
 * Tracks one SensorConnection per set of BTLE connection parameters and relays connection events
 * to a single outside Observer. requestSensorConnection either returns the connection already held
 * for equal parameters or builds one through SensorConnectionFactory, handing it the internal
 * connectionObserver. That observer drops a connection from the set when it starts disconnecting,
 * finishes disconnecting or asks to disconnect, and then forwards the event. Every read or change
 * of the set happens while holding the lock on connectionHolder. Scans and bulk disconnects work
 * on a copy, so disconnect() and device calls run outside the lock. The logger prefix is reset to
 * the connection count after each add or remove.
 */
package com.ralrevio.connector.conn.stacks.btle;

import android.content.Context;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.SensorConnectionFactory;
import com.ralrevio.connector.conn.connections.params.BTLEConnectionParams;
import com.ralrevio.connector.conn.devices.btle.BTLEDevice;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Manages instances of SensorConnection - one for each connected & connecting device.
 */
public class BTLEConnectionManager {

    private static final Logger log = new Logger(BTLEConnectionManager.class);
    
    /**
     * Holds the live connection set and also serves as the lock object for every access to that
     * set.
     */
    private static class ConnectionHolder {
        
        final Set<SensorConnection> connections = new HashSet<SensorConnection>(); 
        
    }
    
    /**
     * Receives the connection events this manager forwards; a disconnect request from a connection
     * is handled internally and is not passed on.
     */
    public interface Observer {
        
        void onDeviceConnecting(SensorConnection sensorConnection);
        
        void onDeviceConnected(SensorConnection sensorConnection);
        
        void onDeviceDisconnecting(SensorConnection sensorConnection);
        
        void onDeviceDisconnected(SensorConnection sensorConnection);
        
        void onFirmwareUpdateRequired(SensorConnection sensorConnection, String currentVersion,
                String recommendedVersion);
    }
    
    private final ConnectionHolder connectionHolder = new ConnectionHolder();
    
    private final Context context;
    
    private final Observer observer;

    public BTLEConnectionManager(Context context, Observer observer) {
        this.context  = context;
        this.observer = observer;
    }

    /**
     * Given to every connection this manager creates, so all connection events pass through here
     * before reaching the outside observer.
     */
    private final SensorConnection.Observer connectionObserver = new SensorConnection.Observer() {

        @Override public void onDeviceConnecting(SensorConnection sensorConnection) {
            log.d("<< onDeviceConnecting", sensorConnection);
            observer.onDeviceConnecting(sensorConnection);
        }
        
        @Override public void onDeviceConnected(SensorConnection sensorConnection) {
            log.d("<< onDeviceConnected", sensorConnection);
            observer.onDeviceConnected(sensorConnection);
        }
        
        @Override public void onDeviceDisconnecting(SensorConnection sensorConnection) {
            log.d("<< onDeviceDisconnecting", sensorConnection);
            // The connection is removed before the outside observer is called, so a lookup made
            // from that callback no longer finds it.
            removeConnection(sensorConnection);
            observer.onDeviceDisconnecting(sensorConnection);
        }
        
        @Override public void onDeviceDisconnected(SensorConnection sensorConnection) {
            log.d("<< onDeviceDisconnected", sensorConnection);            
            removeConnection(sensorConnection);
            observer.onDeviceDisconnected(sensorConnection);
        }
        
        // Only removes the connection; the outside observer gets no call for this event.
        @Override public void onDeviceDisconnectRequested(SensorConnection sensorConnection) {
            log.d("<< onDeviceDisconnectRequested", sensorConnection); 
            removeConnection(sensorConnection);
        }

        @Override public void onFirmwareUpdateRequired(SensorConnection sensorConnection, String currentVersion,
                String recommendedVersion) {
            
            log.d("<< onFirmwareUpdateRequired", currentVersion, recommendedVersion);
            observer.onFirmwareUpdateRequired(sensorConnection, currentVersion, recommendedVersion);
        }
    };
    
    /**
     * Can be called more than once for the same connection, because a disconnect is seen here from
     * several callbacks; later calls find nothing and only log.
     */
    private void removeConnection(SensorConnection sensorConnection) {
        
        log.d("removeSensorConnection", sensorConnection);
        
        synchronized (connectionHolder) {
            if (connectionHolder.connections.remove(sensorConnection)) {
                // The prefix becomes the remaining count, for example "2" after removing one of
                // three connections.
                log.setPrefix(Integer.toString(connectionHolder.connections.size()));
            } else {
                log.i("removeSensorConnection SensorConnection already removed", sensorConnection);
            }
        }
    }

    /**
     * Lookup and creation happen inside one lock, so two requests with equal parameters get the
     * same connection. The nested lock taken by getSensorConnection is reentrant. When a match
     * already exists, the listener passed in is not used here.
     */
    public SensorConnection requestSensorConnection(BTLEConnectionParams btleConnectionParams, 
            SensorConnection.Listener listener) {
        
        log.i("requestSensorConnection", btleConnectionParams);
        
        synchronized (connectionHolder) {
        
            SensorConnection sensorConnection = getSensorConnection(btleConnectionParams);
            
            if (sensorConnection == null) {
                log.i("requestSensorConnection not found, creating");
                sensorConnection = SensorConnectionFactory.create(context, btleConnectionParams, connectionObserver, listener);
                connectionHolder.connections.add(sensorConnection);
                log.setPrefix(Integer.toString(connectionHolder.connections.size()));
            } else {
                log.i("requestSensorConnection already exists", sensorConnection);
            }
            
            return sensorConnection;
        }
    }

    /**
     * Scans a snapshot and compares parameters with equals; it returns null when nothing matches,
     * including when the set is empty.
     */
    public SensorConnection getSensorConnection(BTLEConnectionParams btleConnectionParams) {
        
        for (SensorConnection sensorConnection : copyConnections()) {
            if (sensorConnection.getConnectionParams().equals(btleConnectionParams)) {
                return sensorConnection;
            }
        }
        
        return null;
    }
    
    /**
     * Dropping the entry before calling disconnect() means the callbacks that follow only log that
     * it was already removed.
     */
    public void requestSensorDisconnection(SensorConnection sensorConnection) {
        
        log.i("requestSensorDisconnection", sensorConnection);
        
        removeConnection(sensorConnection);
        sensorConnection.disconnect();
    }
    
    /**
     * NONE returns every connection. Any other type returns a new filtered set, so changes made by
     * the caller never reach the manager's set.
     */
    public Collection<SensorConnection> getSensorConnections(HardwareConnectorTypes.SensorType sensorType) {
        if (sensorType == HardwareConnectorTypes.SensorType.NONE) return copyConnections();
        
        Collection<SensorConnection> sensorConnections = new HashSet<SensorConnection>();
        
        for (SensorConnection sensorConnection : copyConnections()) {
            if (sensorType.equals(sensorConnection.getSensorType())) {
                sensorConnections.add(sensorConnection);
            }
        }
        
        return sensorConnections;
    }
    
    /**
     * The copy lets callers iterate and call into connections without holding the lock.
     */
    private Collection<SensorConnection> copyConnections() {
        synchronized (connectionHolder) {
            return new HashSet<SensorConnection>(connectionHolder.connections);
        }
    }

    /**
     * The snapshot and clear are done in one locked step, and disconnect() is called only after
     * the lock is released. The callbacks it triggers then find nothing left to remove.
     */
    public void disconnectAll() {
        
        log.d("resetConnections");
        
        final Collection<SensorConnection> sensorConnections;
        
        synchronized (connectionHolder) {
            sensorConnections = new HashSet<SensorConnection>(connectionHolder.connections);
            connectionHolder.connections.clear();
        }

        for (SensorConnection sensorConnection : sensorConnections) {
            sensorConnection.disconnect();
        }
        
        log.setPrefix("0");
    }

    /**
     * Returns false when there are no connections; otherwise it stops at the first connection that
     * reports data.
     */
    public boolean hasNewData() {
        for (SensorConnection sensorConnection : copyConnections()) {
            if (sensorConnection.hasData()) return true;
        }
        return false;
    }

    /**
     * Takes a snapshot without clearing the set, so every connection stays registered after its
     * device is interrupted.
     */
    public void interuptAll() {
        final Collection<SensorConnection> sensorConnections;
        
        synchronized (connectionHolder) {
            sensorConnections = new HashSet<SensorConnection>(connectionHolder.connections);
        }
        
        // Each connection's device is cast to BTLEDevice before interupt is called on it.
        for (SensorConnection sensorConnection : sensorConnections) {
            ((BTLEDevice) sensorConnection.getDevice()).interupt();
        }
    }
}
