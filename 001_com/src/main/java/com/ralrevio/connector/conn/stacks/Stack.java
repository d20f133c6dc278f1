/*
 * Defines the base for one network stack. It owns a ConnectionManager built from the given Context
 * and forwards that manager's connection events to a single Observer, tagged with this stack.
 * Connection requests and lookups pass straight through to the manager. Discovery, hardware state
 * and teardown of stack resources are left to subclasses. The constructor reports the initial
 * hardware state at once, and shutdown closes the connections before calling the subclass destroy.
 */
package com.ralrevio.connector.conn.stacks;

import android.content.Context;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums.HardwareConnectorState;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.SensorConnection.Listener;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult.DiscoveryResultCode;

import java.util.Collection;
import java.util.Set;

public abstract class Stack {

	private static final Logger LOG = new Logger("Stack");

	/**
	 * Receives every event from a stack; each callback carries the stack as its first argument, so
	 * one observer can serve several stacks.
	 */
	public static interface Observer {

		public void onDeviceConnecting(Stack uStack, SensorConnection sensorConnection);

		public void onDeviceConnected(Stack uStack, SensorConnection sensorConnection);

		public void onDeviceDisconnecting(Stack uStack, SensorConnection sensorConnection);

		public void onDeviceDisconnected(Stack uStack, SensorConnection sensorConnection);

		public void onHardwareStateChanged(Stack uStack, HardwareConnectorState hardwareConnectorState);

		public void onFirmwareUpdateRequired(Stack uStack, SensorConnection sensorConnection, 
				String currentVersion, String recommendedVersion);
	}

	protected final Context mContext;

	protected final Observer mObserver;

	protected final ConnectionManager mConnectionManager;

	/**
	 * Adapter handed to the ConnectionManager. Each callback logs and re-sends the same event to
	 * mObserver with Stack.this added. Being a field initializer, it already exists when the
	 * constructor body builds the manager.
	 */
	private final ConnectionManager.Observer connectionObserver = new ConnectionManager.Observer() {

		@Override
		public void onDeviceConnecting(SensorConnection sensorConnection) {
			LOG.d("<< onDeviceConnecting", sensorConnection);
			mObserver.onDeviceConnecting(Stack.this, sensorConnection);
		}

		@Override
		public void onDeviceConnected(SensorConnection sensorConnection) {
			LOG.d("<< onDeviceConnected", sensorConnection);
			mObserver.onDeviceConnected(Stack.this, sensorConnection);
		}

		@Override
		public void onDeviceDisconnecting(SensorConnection sensorConnection) {
			LOG.d("<< onDeviceDisconnecting", sensorConnection);
			mObserver.onDeviceDisconnecting(Stack.this, sensorConnection);
		}

		@Override
		public void onDeviceDisconnected(SensorConnection sensorConnection) {
			LOG.d("<< onDeviceDisconnected", sensorConnection);
			mObserver.onDeviceDisconnected(Stack.this, sensorConnection);
		}

		@Override
		public void onFirmwareUpdateRequired(SensorConnection sensorConnection, 
				String currentVersion, String recommendedVersion) {
			LOG.d("<< onFirmwareUpdateRequired", recommendedVersion);
			mObserver.onFirmwareUpdateRequired(Stack.this, sensorConnection, currentVersion, recommendedVersion);
		}

	};

	public Stack(Context context, Observer observer) {
		mContext = context;
		mObserver = observer;

		mConnectionManager = new ConnectionManager(context, connectionObserver);
		
		// The abstract getHardwareState runs here, before any subclass field initializer or
		// constructor body. An override may therefore use only static state or fields set in this
		// class, such as mContext. The observer must be non-null because it is dereferenced at
		// once.
		mObserver.onHardwareStateChanged( this, getHardwareState() );
	}
		
	/**
	 * @see ConnectionManager#requestSensorConnection(ConnectionParams, Listener)
	 * 
	 * @return the sensor connection
	 */
	public SensorConnection requestSensorConnection(ConnectionParams connectionParams, Listener listener) {
		LOG.i("requestSensorConnection", connectionParams);
		return mConnectionManager.requestSensorConnection(connectionParams, listener);
	}
		
	/**
	 * Final, so subclasses cannot change how a single connection is dropped; the request goes
	 * straight to the manager.
	 */
	@Deprecated
	public final void requestSensorDisconnection(SensorConnection sensorConnection) {
		mConnectionManager.requestSensorDisconnection(sensorConnection);
	}
	
	public abstract void stopDiscovery();
	
	public void disconnectAll() {
		LOG.d("disconnectAll");
		mConnectionManager.disconnectAll();
	}
	
	/**
	 * Fixed order: all connections are dropped through the manager before the subclass releases
	 * its own resources in destroy. The manager is called directly, so an override of
	 * disconnectAll does not run here.
	 */
	public final void shutdown() {
		mConnectionManager.disconnectAll();
		destroy();
	}
	
	protected abstract void destroy();

	public abstract boolean isEnabled();

	public abstract NetworkType getNetworkType();

	public abstract HardwareConnectorState getHardwareState();

	public abstract boolean isDiscovering();

	/**
	 * @return all discovered connection params discovered by this stack
	 * @deprecated {@link #getDiscoveredConnectionParams()}
	 */
	@Deprecated
	public final Collection<ConnectionParams> getDiscoveredConnectionParams(SensorType sensorType) {
		// The sensorType argument is ignored, so the full set from the no-argument overload comes
		// back, whatever sensor type is passed.
		return getDiscoveredConnectionParams();
	}

	/**
	 * @return the sensor connection for this connection params
	 */
	public SensorConnection getSensorConnection(ConnectionParams connectionParams) {
		return mConnectionManager.getSensorConnection(connectionParams);
	}

	/**
	 * @return all registered sensor connections
	 */
	public Collection<SensorConnection> getSensorConnections() {
		return mConnectionManager.getSensorConnections();
	}
	
	/**
	 * @return all discovered connection params discovered by this stack
	 */
	public abstract Set<ConnectionParams> getDiscoveredConnectionParams();

	public abstract DiscoveryResultCode startDiscovery(DiscoveryListener listener);
	
}
