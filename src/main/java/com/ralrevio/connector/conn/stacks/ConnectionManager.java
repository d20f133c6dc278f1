/*
 * Keeps one SensorConnection for each distinct ConnectionParams and forwards their state callbacks
 * to a single observer. requestSensorConnection reuses a connection whose params are equal, or
 * creates and registers a new one. Connections leave the set when they report disconnecting,
 * disconnected or a disconnect request, when disconnection is requested here, or on disconnectAll.
 * Every access to the set synchronizes on the registry object, and readers get copies.
 */
package com.ralrevio.connector.conn.stacks;

import android.content.Context;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * <p>
 * Manages SensorConnections
 * <p>
 * Reports observed state transitions and firmware update alerts.
 * 
 */
public class ConnectionManager {

	private final static Logger log = new Logger("ConnectionManager");

	private static class ConnectionRegistry {

		/**
		 * Guarded by synchronizing on the registry; membership relies on SensorConnection's equals
		 * and hashCode.
		 */
		final Set<SensorConnection> connections = new HashSet<>();

	}

	public interface Observer {

		void onDeviceConnecting(SensorConnection connection);

		void onDeviceConnected(SensorConnection connection);

		void onDeviceDisconnecting(SensorConnection connection);

		void onDeviceDisconnected(SensorConnection connection);

		void onFirmwareUpdateRequired(SensorConnection connection, String currentVersion, String minVersion);
	}

	private final Context context;

	private final Observer observer;

	private final ConnectionRegistry registry = new ConnectionRegistry();

	public ConnectionManager(Context context, Observer observer) {
		this.context = context;
		this.observer = observer;
	}

	/**
	 * Receives the state transitions of all SensorConnections; disconnecting connections are removed.
	 */
	private final SensorConnection.Observer connectionObserver = new SensorConnection.Observer() {

		@Override
		public void onDeviceConnecting(SensorConnection connection) {
			log.d("<< onDeviceConnecting", connection);
			observer.onDeviceConnecting(connection);
		}

		@Override
		public void onDeviceConnected(SensorConnection connection) {
			log.d("<< onDeviceConnected", connection);
			observer.onDeviceConnected(connection);
		}

		@Override
		public void onDeviceDisconnecting(SensorConnection connection) {
			log.d("<< onDeviceDisconnecting", connection);
			// Removal comes before forwarding, so the observer already sees the connection gone
			// from getSensorConnections().
			removeSensorConnection(connection);
			observer.onDeviceDisconnecting(connection);
		}

		@Override
		public void onDeviceDisconnected(SensorConnection connection) {
			log.d("<< onDeviceDisconnected", connection);
			removeSensorConnection(connection);
			observer.onDeviceDisconnected(connection);
		}

		@Override
		public void onDeviceDisconnectRequested(SensorConnection connection) {
			log.d("<< onDeviceDisconnectRequested", connection);
			// Only removes the connection; nothing is forwarded to the observer.
			removeSensorConnection(connection);
		}

		@Override
		public void onFirmwareUpdateRequired(SensorConnection connection, String currentVersion,
				String recommendedVersion) {
			log.d("<< onFirmwareUpdateRequired", currentVersion, recommendedVersion);
			observer.onFirmwareUpdateRequired(connection, currentVersion, recommendedVersion);
		}
	};

	/**
	 * Removes the connection from the registry.
	 * 
	 * @param connection
	 */
	private void removeSensorConnection(SensorConnection connection) {
		log.d("removeSensorConnection", connection);

		synchronized (registry) {
			// One connection can be removed more than once, for example by
			// requestSensorDisconnection and then by its own disconnect callbacks; later attempts
			// only log.
			if (registry.connections.remove(connection)) {
				// The log prefix shows the number of connections still registered.
				log.setPrefix(Integer.toString(registry.connections.size()));
			} else {
				log.i("removeSensorConnection SensorConnection already removed", connection);
			}
		}
	}

	/**
	 * Get an existing SensorConnection.
	 * 
	 * @param connectionParams
	 *            the ConnectionParams used to create the SensorConnection.
	 * @return the associated SensorConnection or null.
	 */
	public SensorConnection getSensorConnection(ConnectionParams connectionParams) {

		// Matches by equals on the params and returns the first match; it iterates a copy, so the
		// set may change meanwhile.
		for (SensorConnection connection : copyConnections()) {
			if (connection.getConnectionParams().equals(connectionParams)) {
				return connection;
			}
		}

		return null;
	}

	/**
	 * Get existing, or create and add new SensorConnection.
	 * 
	 * @param connectionParams
	 * @param listener
	 * @return the associated SensorConnection
	 */
	public SensorConnection requestSensorConnection(ConnectionParams connectionParams,
			SensorConnection.Listener listener) {
		log.i("requestSensorConnection", connectionParams);

		// Holding the lock across lookup and add means concurrent requests with equal params get
		// the same connection; the nested lock taken in copyConnections is reentrant.
		synchronized (registry) {
			SensorConnection result = getSensorConnection(connectionParams);

			if (result == null) {
				log.i("requestSensorConnection not found, creating");
				// The listener is used only when a new connection is created; for an existing
				// connection it is ignored.
				result = new SensorConnection(context, connectionParams, connectionObserver, listener);
				registry.connections.add(result);
				log.setPrefix(Integer.toString(registry.connections.size()));
			} else {
				log.i("requestSensorConnection already exists", result);
			}

			return result;
		}
	}

	public void requestSensorDisconnection(SensorConnection sensorConnection) {
		log.i("requestSensorDisconnection", sensorConnection);
		// Removed before disconnect() is called, so callbacks raised during the disconnect find it
		// already gone.
		removeSensorConnection(sensorConnection);
		sensorConnection.disconnect();
	}

	private Collection<SensorConnection> copyConnections() {
		synchronized (registry) {
			return new HashSet<>(registry.connections);
		}
	}

	public void disconnectAll() {
		log.d("disconnectAll");

		Collection<SensorConnection> connections;

		synchronized (registry) {
			connections = new HashSet<>(registry.connections);
			// The set is emptied under the lock, but disconnect() runs on the copy after the lock
			// is released, so removal callbacks only reach the already-removed branch.
			registry.connections.clear();
		}

		for (SensorConnection connection : connections) {
			connection.disconnect();
		}

		log.setPrefix("0");
	}

	public Collection<SensorConnection> getSensorConnections() {
		return copyConnections();
	}
}
