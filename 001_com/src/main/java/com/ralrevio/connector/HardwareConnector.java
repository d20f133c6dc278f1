package com.ralrevio.connector;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Handler;

import com.ralrevio.common.android.AppEnv;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums.HardwareConnectorState;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.stacks.SIMStack;
import com.ralrevio.connector.conn.stacks.Stack;
import com.ralrevio.connector.conn.stacks.ant.ANTStack;
import com.ralrevio.connector.conn.stacks.btle.BTLEStack;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;
import com.ralrevio.connector.util.Features;
import com.ralrevio.connector.util.ant.ANTChecker;
import com.ralrevio.connector.util.ant.AppInstallStatus;
import com.ralrevio.connector.util.btle.BTLEChecker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * User facing class for managing various sensor connections types. This class should be used to initiate discovery and sensor connections.
 * 
 * 
 */
public class HardwareConnector {

	private static final Logger log = new Logger("HardwareConnector");

	/**
	 * Starts as true and only shutdown() clears it. It never becomes true again, and reads and
	 * writes happen under its own lock.
	 */
	private static class InitState {
		boolean initialized = true;
	}

	/**
	 * Interface for observing aspects of the HardwareConnector. Callback methods are posted to the thread that created the HardwareConnector.
	 */
	public interface Listener {

		void connectorStateChanged(NetworkType networkType, HardwareConnectorState hardwareState);

		/**
		 * Called when a new sensor connection has completed.
		 * 
		 * @param sensorConnection
		 *            connected to callback on.
		 */
		void connectedSensor(SensorConnection sensorConnection);

		/**
		 * Called when a sensor has been disconnected.
		 * 
		 * @param sensorConnection
		 *            disconnected to callback on.
		 */
		void disconnectedSensor(SensorConnection sensorConnection);
		
		void onFirmwareUpdateRequired(SensorConnection sensorConnection, String currentFirmwareVersion, String recommendedFirmwareVersion);
	}
	
	private final Context context;
	private final Listener listener;
	private final Handler handler;

	private final Stack btleStack;
	private final Stack antStack;
	private final Stack simStack;

	private final InitState initState = new InitState();

	/**
	 * 
	 * To use the HardwareConnector you must include the following permissions:</br>
	 * 
	 * <uses-permission android:name="android.permission.WRITE_EXTERNAL_STORAGE" /> </br>
	 * <uses-permission android:name="android.permission.BLUETOOTH" /> </br>
	 * <uses-permission android:name="android.permission.BLUETOOTH_ADMIN" /> </br>
	 * <uses-permission android:name="android.permission.WAKE_LOCK" /> </br>
	 * <uses-permission android:name="android.permission.INTERNET" /> </br>
	 * <uses-permission android:name="android.permission.ACCESS_NETWORK_STATE" /></br>
	 * <uses-permission android:name="android.permission.ACCESS_FINE_LOCATION" /></br>
	 * 
	 * @param context
	 * @param listener
	 */
	public HardwareConnector(Context context, Listener listener) {
		// Handler() binds to the constructing thread's looper, so that thread must have one.
		handler = new Handler();
		
		{
			log.i("construct Build.VERSION.SDK_INT", Build.VERSION.SDK_INT);
			log.i("construct Build.MANUFACTURER", Build.MANUFACTURER);
			log.i("construct Build.MODEL", Build.MODEL);
			try {
				PackageInfo pInfo;
				pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				log.i("construct VERSION.NAME", pInfo.versionName);
				log.i("construct VERSION.CODE", pInfo.versionCode);
			} catch (NameNotFoundException e) {
				log.e("construct NameNotFoundException", e.getMessage());
				e.printStackTrace();
			}
		}

		// Both arguments are required. The listener is called without null checks from the
		// observer.
		if (context == null || listener == null) {
			throw new IllegalArgumentException();
		}

		// Checks only in debug builds, and fails with an AssertionError rather than an exception a
		// caller would normally catch.
		checkPermissions(context);

		// Keeps the application context so the connector does not hold the passed context,
		// possibly an Activity, alive.
		this.context = context.getApplicationContext();
		this.listener = listener;

		final BTLEChecker.BTLEStatus status = BTLEChecker.checkStatus(this.context);
		
		log.i("construct BTLE Status", status);
		
		log.i("construct ANT+ Status", ANTChecker.checkStatus(this.context));
		
		log.v("construct ANT Library", "4.12.0");
		log.v("construct ANT+ Library", "3.5.0");
		
		for (AppInstallStatus requiredService : ANTChecker.getRequiredServicesStatus(this.context)) {
			log.i("construct Required:", requiredService.getName(this.context), requiredService.getStoreId(), requiredService.getVersion(this.context));
		}
		for (AppInstallStatus requiredService : ANTChecker.getAddOnServicesStatus(this.context)) {
			log.i("construct Optional Add-on:", requiredService.getName(this.context), requiredService.getStoreId(), requiredService.getVersion(this.context));
		}

		// btleStack stays null on hardware without BTLE, and every use below checks for that. The
		// ANT and SIM stacks are always created.
		if (status.isSupported()) {
			btleStack = new BTLEStack(this.context, observer);
		} else {
			btleStack = null;
		}
		// observer is an instance field, so its initializer has already run and it is non-null
		// when passed to the stacks here.
		this.antStack = new ANTStack(this.context, observer);
		this.simStack = new SIMStack(this.context, observer);
	}
	
	/**
	 * Shutdown all hardware stacks. Once shutdown this HardwareConnector cannot be used again.
	 */
	public void shutdown() {
		// Test-and-clear under the lock so that exactly one caller performs the shutdown. The
		// stacks are shut down outside the lock, and later calls only log a warning.
		boolean ran;
		synchronized (initState) {
			if (initState.initialized) {
				initState.initialized = false;
				ran = true;
			} else {
				ran = false;
			}
		}
		if (ran) {
			log.i("shutdown");
			// Drops any callbacks still queued on this handler.
			handler.removeCallbacksAndMessages(null);
			
			if (btleStack != null) {
				btleStack.shutdown();
			}
			antStack.shutdown();
			simStack.shutdown();
		} else {
			log.w("shutdown: already shutdown");
		}
	}
	
	public boolean isInitialized() {
		synchronized (initState) {
			return initState.initialized;
		}
	}

	/**
	 * @deprecated Call {@link #getSensorConnections()} instead
	 */
	@Deprecated
	public Collection<SensorConnection> getSensorConnections(SensorType sensorType) { 
		return getSensorConnections();
	}
	
	/**
	 * Returns all actively connected sensors across every network type.
	 * 
	 * @return a collection of active sensor connections.
	 */
	public Collection<SensorConnection> getSensorConnections() {
		// A new list is built on each call, so the caller may modify it freely.
		Collection<SensorConnection> connections = new ArrayList<SensorConnection>();
		if (btleStack != null) {
			connections.addAll(btleStack.getSensorConnections());
		}
		connections.addAll(antStack.getSensorConnections());
		connections.addAll(simStack.getSensorConnections());
		return connections;
	}

	/**
	 * @deprecated Call {@link #startDiscovery(DiscoveryListener)} instead
	 */
	@Deprecated
	public DiscoveryResult startDiscovery(SensorType sensorType, NetworkType networkType, final DiscoveryListener listener) {
		return startDiscovery(listener);
	}
	
	/**
	 * Starts device discovery across every available network. The discovered devices are not filtered.
	 * 
	 * The DiscoveryResult returned holds the BTLE and ANT result codes. If BTLE is not supported its code is HARDWARE_NOT_SUPPORTED.
	 *
	 * @param listener receives the discovery callbacks
	 * @return discoveryResult
	 */
	public DiscoveryResult startDiscovery(final DiscoveryListener listener) {
		// SIM discovery starts only when its feature is enabled, and its result code is not part
		// of the returned DiscoveryResult.
		log.i("startDiscovery");
		checkInitialized();

		DiscoveryResult.DiscoveryResultCode btleCode;
		if (btleStack != null) {
			btleCode = btleStack.startDiscovery(listener);
		} else {
			btleCode = DiscoveryResult.DiscoveryResultCode.HARDWARE_NOT_SUPPORTED;
		}
		final DiscoveryResult.DiscoveryResultCode antCode = antStack.startDiscovery(listener);
		
		if (Features.isEnabled(Features.Type.ENABLE_SIM_STACK)) {
			simStack.startDiscovery(listener);
		}
		
		return new DiscoveryResult(btleCode, antCode);
	}

	/**
	 * @deprecated No longer used
	 */
	@Deprecated
	public boolean isDiscovering(NetworkType networkType) {
		// A null networkType queries every network.
		boolean discovering = false;
		if (networkType == null || networkType == NetworkType.BTLE) {
			if (btleStack != null) {
				discovering |= btleStack.isDiscovering();
			}
		}
		if (networkType == null || networkType == NetworkType.ANT) {
			discovering |= antStack.isDiscovering();
		}
		if (networkType == null || networkType == NetworkType.SIM) {
			discovering |= simStack.isDiscovering();
		}
		return discovering;
	}
	
	/**
	 * Returns true if discovery is occurring on any network.
	 * 
	 * @return true if discovery is occurring.
	 */
	public boolean isDiscovering() {
		boolean discovering = false;
		if (btleStack != null) {
			discovering |= btleStack.isDiscovering();
		}
		discovering |= antStack.isDiscovering();
		discovering |= simStack.isDiscovering();
		return discovering;
	}

	/**
	 * Create a SensorConnection to a specific sensor.
	 * 
	 * @param connectionParams
	 *            SensorConnectionParams that identify the target sensor device.
	 * @param sensorConnectionListener
	 *            callback listener that will receive connection updates
	 * @return sensorConnection
	 */
	public SensorConnection requestSensorConnection(ConnectionParams connectionParams, SensorConnection.Listener sensorConnectionListener) {
		// Returns null for a BTLE request on hardware without BTLE, and also whenever the chosen
		// stack returns null.
		log.i("requestSensorConnection", connectionParams);
		checkInitialized();
		if (connectionParams == null) {
			throw new IllegalArgumentException();
		}
		
		SensorConnection connection = null;

		final NetworkType networkType = connectionParams.getNetworkType();

		if (networkType == NetworkType.BTLE) {
			if (btleStack != null) {
				connection = btleStack.requestSensorConnection(connectionParams, sensorConnectionListener);
			}
		} else if (networkType == NetworkType.ANT) {
			connection = antStack.requestSensorConnection(connectionParams, sensorConnectionListener);
			
		} else if (networkType == NetworkType.SIM) {
			connection = simStack.requestSensorConnection(connectionParams, sensorConnectionListener);
			
		} else {
			throw new AssertionError("Unexpected NetworkType " + networkType.toString());
		}
		return connection;
	}
	
	/**
	 * Disconnects a sensor connection.
	 * 
	 * @param sensorConnection
	 *            to disconnect.
	 */
	@Deprecated
	public void requestSensorDisconnection(SensorConnection sensorConnection) {
		// On hardware without BTLE, a BTLE connection is ignored without error.
		log.i("requestSensorDisconnection", sensorConnection);
		checkInitialized();
		if (sensorConnection == null) {
			throw new IllegalArgumentException();
		}

		final NetworkType networkType = sensorConnection.getNetworkType();

		if (networkType == NetworkType.BTLE) {
			if (btleStack != null) {
				btleStack.requestSensorDisconnection(sensorConnection);
			}
		} else if (networkType == NetworkType.ANT) {
			antStack.requestSensorDisconnection(sensorConnection);
			
		} else if (networkType == NetworkType.SIM) {
			simStack.requestSensorDisconnection(sensorConnection);
			
		} else {
			throw new AssertionError("Unexpected NetworkType " + networkType.toString());
		}
	}

	@Deprecated
	public void resetConnections() {
		log.i("resetConnections");
		disconnectAllSensors();
	}

	/**
	 * Disconnect all active sensor connections which exist across all network types.
	 */
	public void disconnectAllSensors() {
		log.i("disconnectAll");
		checkInitialized();

		if (btleStack != null) {
			btleStack.disconnectAll();
		}
		antStack.disconnectAll();
		simStack.disconnectAll();
	}

	/**
	 * @deprecated Call {@link #stopDiscovery()} instead
	 */
	@Deprecated
	public void stopDiscovery(NetworkType networkType) {
		log.i("stopDiscovery", networkType);
		checkInitialized();
		
		if (networkType == HardwareConnectorTypes.NetworkType.BTLE || networkType == null) {
			if (btleStack != null) {
				btleStack.stopDiscovery();
			}
		}
		if (networkType == HardwareConnectorTypes.NetworkType.ANT || networkType == null) {
			antStack.stopDiscovery();
		}
		if (networkType == HardwareConnectorTypes.NetworkType.SIM || networkType == null) {
			simStack.stopDiscovery();
		}
	}
	
	/**
	 * Stop all device discovery scanning across all networks.
	 */
	public void stopDiscovery() {
		log.i("stopDiscovery");
		checkInitialized();
		
		if (btleStack != null) {
			btleStack.stopDiscovery();
		}
		antStack.stopDiscovery();
		simStack.stopDiscovery();
	}

	/**
	 * This does not call checkInitialized, so it still answers after shutdown. SIM reports
	 * HARDWARE_NOT_ENABLED while its feature is off, even though the SIM stack exists.
	 */
	public HardwareConnectorState getHardwareConnectorState(NetworkType networkType) {
		if (networkType == null) {
			throw new IllegalArgumentException();
		}
		switch (networkType) {
		case ANT:
			return antStack.getHardwareState(); 
		case BTLE:
			if (btleStack != null) {
				return btleStack.getHardwareState();
			} else {
				return HardwareConnectorState.HARDWARE_NOT_SUPPORTED;
			}
		case SIM:
			if (Features.isEnabled(Features.Type.ENABLE_SIM_STACK)) {
				return simStack.getHardwareState();
			} else {
				return HardwareConnectorState.HARDWARE_NOT_ENABLED;
			}
		default:
			throw new AssertionError("Unexpected enum constant " + networkType.toString());
		}
	}

	/**
	 * Returns the version name of the application package.
	 * 
	 * @return the version name, or null if the package was not found
	 */
	public String getApiVersion() {
		String version = null;
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = pInfo.versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	/**
	 * Handles all calls from the respective networks and posts them to the thread that created the HardwareConnector.
	 */
	private final Stack.Observer observer = new Stack.Observer() {

		// Created during field initialization on the constructing thread, so every listener
		// callback is delivered on that thread. Connecting and disconnecting events are only
		// logged.
		private final Handler handler = new Handler();
		
		@Override
		public void onDeviceConnecting(Stack stack, final SensorConnection sensorConnection) {
			log.d("<< onDeviceConnecting", sensorConnection);
		}

		@Override
		public void onDeviceConnected(Stack stack, final SensorConnection sensorConnection) {
			log.d("<< onDeviceConnected", sensorConnection);
			handler.post(new Runnable() {
				public void run() {
					listener.connectedSensor(sensorConnection);
				}
			});
		}

		@Override
		public void onDeviceDisconnecting(Stack btleStack, final SensorConnection sensorConnection) {
			log.d("<< onDeviceDisconnecting", sensorConnection);
		}

		@Override
		public void onDeviceDisconnected(Stack btleStack, final SensorConnection sensorConnection) {
			log.d("<< onDeviceDisconnected", sensorConnection);
			handler.post(new Runnable() {
				public void run() {
					listener.disconnectedSensor(sensorConnection);
				}
			});
		}

		@Override
		public void onHardwareStateChanged(final Stack stack, final HardwareConnectorState hardwareState) {
			log.d("<< onHardwareStateChanged", stack.getNetworkType(), hardwareState);
			handler.post(new Runnable() {
				public void run() {
					listener.connectorStateChanged(stack.getNetworkType(), hardwareState);
				}
			});
		}
		
		@Override
		public void onFirmwareUpdateRequired(Stack stack, final SensorConnection sensorConnection, 
				final String currentVersion,final String recommendedVersion) {
			log.d("<< onFirmwareUpdateRequired", currentVersion, recommendedVersion);
			handler.post(new Runnable() {
				public void run() {
					listener.onFirmwareUpdateRequired(sensorConnection, currentVersion, recommendedVersion);
				}
			});
		}
	};

	/**
	 * Guards discovery and connection requests. The read-only getters in this class do not call
	 * it.
	 */
	private void checkInitialized() {
		if (!isInitialized()) {
			throw new IllegalStateException("HardwareConnector is shutdown");
		}
	}

	/**
	 * @deprecated Call {@link #getDiscoveredConnectionParams()} instead
	 */
	@Deprecated
	public Collection<ConnectionParams> getDiscoveredConnectionParams(NetworkType networkType, SensorType sensorType) {
		return getDiscoveredConnectionParams();
	}
	
	/**
	 * Get a list of the SensorConnectionParams for the last device discovery.
	 * 
	 * @return list of ConnectionParams for the last performed discovery.
	 * 
	 */
	public Collection<ConnectionParams> getDiscoveredConnectionParams() {
		// Duplicates are removed by ConnectionParams equality, and the order of the stacks is not
		// preserved. SIM results are included only while the SIM feature is enabled.
		Set<ConnectionParams> ret = new HashSet<ConnectionParams>(); // No duplicates
		
		if (btleStack != null) {
			ret.addAll(btleStack.getDiscoveredConnectionParams());
		}
		ret.addAll(antStack.getDiscoveredConnectionParams());
		
		if (Features.isEnabled(Features.Type.ENABLE_SIM_STACK)) {
			ret.addAll(simStack.getDiscoveredConnectionParams());
		}
		
		return ret;
	}

	/**
	 * Get an existing sensor connection for ConnectionParams. Will be null if connection doesn't exist.
	 * 
	 * @param connectionParams
	 * @return existing sensorConnection.
	 */
	public SensorConnection getSensorConnection(ConnectionParams connectionParams) {
		// This does not call checkInitialized. A BTLE lookup returns null on hardware without
		// BTLE.
		if (connectionParams == null) {
			throw new IllegalArgumentException();
		}
		final NetworkType networkType = connectionParams.getNetworkType();
		switch (networkType) {
		case ANT:
			return antStack.getSensorConnection(connectionParams);
		case BTLE:
			if (btleStack != null) {
				return btleStack.getSensorConnection(connectionParams);
			} else {
				return null;
			}
		case SIM:
			return simStack.getSensorConnection(connectionParams);
		default:
			throw new AssertionError("Unexpected enum type " + networkType);
		}
	}
	
	private static void checkPermissions(Context context) {
		if (AppEnv.isDebug(context)) {
			final String BLUETOOTH 						= "android.permission.BLUETOOTH";
			final String BLUETOOTH_ADMIN				= "android.permission.BLUETOOTH_ADMIN";
			final String WRITE_EXTERNAL_STORAGE			= "android.permission.WRITE_EXTERNAL_STORAGE";
			final String WAKE_LOCK						= "android.permission.WAKE_LOCK";
			final String INTERNET						= "android.permission.INTERNET";
			final String ACCESS_NETWORK_STATE			= "android.permission.ACCESS_NETWORK_STATE";
			final String ACCESS_FINE_LOCATION			= "android.permission.ACCESS_FINE_LOCATION";
			
			final String [] permissions = new String[] { BLUETOOTH, BLUETOOTH_ADMIN, WRITE_EXTERNAL_STORAGE, WAKE_LOCK, INTERNET, ACCESS_NETWORK_STATE, ACCESS_FINE_LOCATION};
			
			// Every permission is checked before failing, so the log lists all missing ones and
			// not just the first.
			boolean ok = true;
			for (String permission : permissions) {
				if (!AppEnv.hasPermission(context, permission)) {
					log.e("checkPermissions missing permission", permission);
					ok = false;
				}
			}
			
			if (!ok) {
				throw new AssertionError("Missing permsions, check log");
			}
		}
	}
}
