package com.ralrevio.connector;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.android.AppEnv;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.connector.HardwareConnectorEnums.HardwareConnectorState;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.devices.btle.BTLECmdQueue;
import com.ralrevio.connector.conn.stacks.Stack;
import com.ralrevio.connector.conn.stacks.Stack.Observer;
import com.ralrevio.connector.conn.stacks.ant.ANTStack;
import com.ralrevio.connector.conn.stacks.btle.BTLEStack;
import com.ralrevio.connector.conn.stacks.internal.GPSStack;
import com.ralrevio.connector.conn.stacks.internal.InternalStack;
import com.ralrevio.connector.conn.stacks.internal.SIMStack;
import com.ralrevio.connector.conn.stacks.internal.StubStack;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;
import com.ralrevio.connector.util.Features;
import com.ralrevio.connector.util.ant.ANTChecker;
import com.ralrevio.connector.util.ant.AppInstallStatus;
import com.ralrevio.connector.util.btle.BTLEChecker;
import com.ralrevio.connector.util.btle.BTLEChecker.BTLEStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * <code>
 *  <uses-permission android:name="android.permission.BLUETOOTH" />
 *  <uses-permission android:name="android.permission.BLUETOOTH_ADMIN" />
 *  <uses-permission android:name="android.permission.WAKE_LOCK" />
 *  <uses-permission android:name="android.permission.INTERNET" />
 *  <uses-permission android:name="android.permission.ACCESS_NETWORK_STATE" />
 *  <uses-permission android:name="android.permission.ACCESS_FINE_LOCATION"/>
 *</code>
 */
public class HardwareConnector {

	/**
	 * A single listener's interest in one network type. Equality uses only the listener and the
	 * type.
	 */
	private static class DiscoveryRequest {

		@NonNull
		final
		DiscoveryListener listener;

		@NonNull
		final
		NetworkType networkType;

		/**
		 * Ids already reported to this listener through onDeviceDiscovered. This set is left out
		 * of equals and hashCode, so adding an equal request to mDiscoveryRequests keeps the
		 * existing one and its record of sent ids.
		 */
		@NonNull
		final
		CopyOnWriteArraySet<String> onDeviceDiscoveredSent = new CopyOnWriteArraySet<>();

		@Override
		public String toString() {
			return "DiscoveryRequest [" + networkType + " " + listener + ']';
		}

		private DiscoveryRequest(@NonNull DiscoveryListener listener, @NonNull NetworkType networkType) {
			this.listener = listener;
			this.networkType = networkType;
		}

		@Override
		public boolean equals(@Nullable Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			DiscoveryRequest that = (DiscoveryRequest) o;

			if (!listener.equals(that.listener)) return false;
			return networkType == that.networkType;
		}

		@Override
		public int hashCode() {
			// Standard 31-based combine: a listener hash of 2 and a type hash of 5 give 31 * 2 + 5
			// = 67.
			int result = listener.hashCode();
			result = 31 * result + networkType.hashCode();
			return result;
		}
	}

	/**
	 * One entry per listener and network type, so repeated startDiscovery calls for the same pair
	 * do not add entries. The copy-on-write set lets stack callbacks iterate a snapshot while
	 * listeners call startDiscovery or stopDiscovery from inside those callbacks.
	 */
	@NonNull
	private final CopyOnWriteArraySet<DiscoveryRequest> mDiscoveryRequests = new CopyOnWriteArraySet<>();

	/**
	 * Hardware Connector API Listener
	 */
	public interface Listener {

		/**
		 * Report a Hardware Connector state change
		 *
		 * @param networkType type
		 * @param hardwareState new state
		 */
		void onHardwareConnectorStateChanged(@NonNull NetworkType networkType,
				@NonNull HardwareConnectorState hardwareState);

		/**
		 * Report that a firmware update is required for the connection
		 *
		 * @param sensorConnection connection
		 * @param currentVersion current firmware version
		 * @param recommendedVersion required firmware version
		 */
		public void onFirmwareUpdateRequired(@NonNull SensorConnection sensorConnection,
											 @NonNull String currentVersion,
											 @NonNull String recommendedVersion);

	}

	@NonNull
	private static final String VERSION_2 = "1.8.2.0";

	/**
	 * Guards the context. A null context is the shut-down state that isInitialized and shutdown
	 * test.
	 */
	private static class MustLock {

		@Nullable
		Context context = null;

	}

	@NonNull
	private final static Logger L = new Logger("HardwareConnector");

	@NonNull
	private final HardwareConnector.Listener mListener;

	/**
	 * Handler used for sending callbacks.
	 */
	@NonNull
	private final Handler mCallbackHandler = new Handler("HardwareConnector");

	/**
	 * Observer which is notified by Stacks
	 */
	@NonNull
	private final Observer mStackObserver = new Observer() {

		@Override
		public void onDeviceDiscovered(@NonNull ConnectionParams cp) {
			L.i("<< onDeviceDiscovered", cp, mDiscoveryRequests.size(), "clients");
			// Discovery listeners are called directly on the thread the stack reports from. Only
			// HardwareConnector.Listener callbacks go through mCallbackHandler.
			for (DiscoveryRequest req : mDiscoveryRequests) {
                if (req.networkType != cp.getNetworkType()){
                    continue;
                }

				req.listener.onDeviceDiscovered(cp);

				// Record the id after the callback so a later RSSI change does not report the
				// device as discovered a second time to this request. Ids stay in the set after
				// the device is lost.
				req.onDeviceDiscoveredSent.add(cp.getId());
			}
		}

		@Override
		public void onDiscoveredDeviceLost(@NonNull ConnectionParams cp) {
			L.i("<< onDiscoveredDeviceLost", cp, mDiscoveryRequests.size(), "clients");
			for (DiscoveryRequest req : mDiscoveryRequests) {
                if (req.networkType != cp.getNetworkType()){
                    continue;
                }

				req.listener.onDiscoveredDeviceLost(cp);
			}
		}

		@Override
		public void onDiscoveredDeviceRssiChanged(@NonNull ConnectionParams cp, int rssi) {
			for (DiscoveryRequest req : mDiscoveryRequests) {
                if (req.networkType != cp.getNetworkType()){
                    continue;
                }

				final String id = cp.getId();

				// add() is true only the first time an id is seen for this request, so a listener
				// that joined after a device was first reported still gets onDeviceDiscovered
				// before its first RSSI update, and gets it at most once from this path.
				if (req.onDeviceDiscoveredSent.add(id)) {
					req.listener.onDeviceDiscovered(cp);
				}

				req.listener.onDiscoveredDeviceRssiChanged(cp, rssi);
			}
		}

		@Override
		public void onFirmwareUpdateRequired(@NonNull final Stack stack, @NonNull final SensorConnection sensorConnection,
											 @NonNull final String currentVersion,
											 @NonNull final String recommendedVersion) {
			L.d("<< onFirmwareUpdateRequired", currentVersion, recommendedVersion);

			mCallbackHandler.post(new Runnable() {

				@Override
				public void run() {
					mListener.onFirmwareUpdateRequired(sensorConnection, currentVersion, recommendedVersion);
				}

			});
		}

		@NonNull
		@Override
		public DiscoveryResult startDiscovery(@NonNull DiscoveryListener discoveryListener,
											  @NonNull NetworkType... networkTypes) {
			return HardwareConnector.this.startDiscovery(discoveryListener, networkTypes);
		}

		@Override
		public void stopDiscovery(@NonNull DiscoveryListener discoveryListener) {
			HardwareConnector.this.stopDiscovery(discoveryListener);
		}

		@Override
		public boolean isDiscovering(@NonNull NetworkType networkType) {
			return HardwareConnector.this.isDiscovering(networkType);
		}

		@Override
		public void onHardwareStateChanged(@NonNull final Stack stack,
				@NonNull final HardwareConnectorState hardwareState) {
			final NetworkType networkType = stack.getNetworkType();

			switch (hardwareState) {
				case HARDWARE_READY:
					L.i("<< onHardwareStateChanged", networkType, hardwareState);
					break;

				case HARDWARE_NOT_SUPPORTED:
				case HARDWARE_NOT_ENABLED:
					L.w("<< onHardwareStateChanged", networkType, hardwareState,
							"clearing discovery clients");
					// Requests are dropped before the refresh, so the stack is no longer asked to
					// scan on hardware it has just reported as unusable. The listener is told
					// afterwards, on the callback thread. States other than the three listed fall
					// through to that post without being logged.
					removeDiscoveryRequests(networkType);
					refreshDiscoveryStates();
					break;
			}

			mCallbackHandler.post(new Runnable() {

				@Override
				public void run() {
					mListener.onHardwareConnectorStateChanged(networkType, hardwareState);
				}

			});
		}

	};

	@NonNull
	private final Map<NetworkType, Stack> mStacks = new HashMap<>();

	@NonNull
	private final MustLock ML = new MustLock();

	/**
	 * Construct a new HardwareConnector. App will be notified of changes via Listener.
	 *
	 * @param context valid Context
	 * @param listener valid Listener
	 */
	public HardwareConnector(@NonNull Context context, @NonNull Listener listener) {
		// Started before anything else and stopped in shutdown only after the lock is released.
		BTLECmdQueue.start();

		// Holds only the application context, so the connector does not keep the caller's Context
		// alive.
		final Context appContext = context.getApplicationContext();
		assert (appContext != null);
		ML.context = appContext;

		L.i("construct SDK:          ", Build.VERSION.SDK_INT);
		L.i("construct RELEASE:      ", Build.VERSION.RELEASE);
		L.i("construct CODENAME:     ", Build.VERSION.CODENAME);
		L.i("construct MANUFACTURER: ", Build.MANUFACTURER);
		L.i("construct MODEL:        ", Build.MODEL);
		L.i("construct API:          ", getVersion());
		L.i("construct APP:          ", appContext.getPackageName());
		L.i("construct ANDROID:      ", AppEnv.getAndroidIdLong(context));

		try {
			PackageManager pm = appContext.getPackageManager();
			assert (pm != null);
			PackageInfo pInfo = pm.getPackageInfo(appContext.getPackageName(), 0);
			assert (pInfo != null);
			L.i("construct APP.VER.NAME: ", pInfo.versionName);
			L.i("construct APP.VER.CODE: ", pInfo.versionCode);
		} catch (NameNotFoundException e) {
			L.e("construct NameNotFoundException", e.getMessage());
			e.printStackTrace();
		}

		checkPermissions(appContext);

		mListener = listener;

		final BTLEStatus btleStatus = BTLEChecker.checkStatus(appContext);
		L.i("construct BTLE Status", btleStatus);

		L.i("construct ANT+ Status", ANTChecker.checkStatus(appContext));

		L.v("construct ANT Library", "4.14.0");
		L.v("construct ANT+ Library", "3.6.0");

		final Set<AppInstallStatus> requiredAntServices = ANTChecker.getRequiredServicesStatus(appContext);

		for (AppInstallStatus requiredAntService : requiredAntServices) {
			L.i("construct Required:", requiredAntService.getName(appContext),
					requiredAntService.getStoreId(), requiredAntService.getVersion(appContext));
		}

		final Set<AppInstallStatus> antAddOnServices = ANTChecker.getAddOnServicesStatus(appContext);
		for (AppInstallStatus antAddOnService : antAddOnServices) {
			L.i("construct Optional Add-on:", antAddOnService.getName(appContext),
					antAddOnService.getStoreId(), antAddOnService.getVersion(appContext));
		}

		// Create BTLE stack only if supported
		if (btleStatus.isSupported()) {
			mStacks.put(NetworkType.BTLE, new BTLEStack(appContext, mStackObserver));
		} else {
			L.i("construct creating StubStack for BTLE");
			mStacks.put(NetworkType.BTLE,
					new StubStack(appContext, NetworkType.BTLE, mStackObserver));
		}

		// Create ANT stack only if not disabled (feature 17 disables ANT, feature 19 enables Shimano)
		if (!Features.isEnabled(17)) {
			final ANTStack antStack = new ANTStack(appContext, mStackObserver);
			mStacks.put(NetworkType.ANT, antStack);

			if (Features.isEnabled(19)) {
				// ANT and ANT_SHIMANO can map to the same ANTStack instance, so mStacks.values()
				// then yields it twice. Every loop over the values calls disconnectAll, shutdown
				// and refreshDiscoveryState on it twice, and its connections are added twice in
				// getSensorConnections.
				mStacks.put(NetworkType.ANT_SHIMANO, antStack);
			} else {
				L.i("construct creating StubStack for ANT_SHIMANO");
				mStacks.put(NetworkType.ANT_SHIMANO,
						new StubStack(appContext, NetworkType.ANT_SHIMANO, mStackObserver));
			}
		} else {
			L.i("construct creating StubStack for ANT");
			mStacks.put(NetworkType.ANT, new StubStack(appContext, NetworkType.ANT, mStackObserver));
			L.i("construct creating StubStack for ANT_SHIMANO");
			mStacks.put(NetworkType.ANT_SHIMANO,
					new StubStack(appContext, NetworkType.ANT_SHIMANO, mStackObserver));
		}

		// Create GPS stack only if supported
		if (GPSStack.getHardwareState(appContext).isSupported()) {
			mStacks.put(NetworkType.GPS, new GPSStack(appContext, mStackObserver));
		} else {
			L.i("construct creating StubStack for GPS");
			mStacks.put(NetworkType.GPS,
					new StubStack(appContext, NetworkType.GPS, mStackObserver));
		}

		mStacks.put(NetworkType.INTERNAL, new InternalStack(appContext, mStackObserver));
		mStacks.put(NetworkType.SIM, new SIMStack(appContext, mStackObserver));

		// Send the hardwareStateChanged for each stack on the callback thread.
		mCallbackHandler.post(new Runnable() {

			@Override
			public void run() {
				for (Stack stack : mStacks.values()) {
					final NetworkType networkType = stack.getNetworkType();
					final HardwareConnectorState hardwareState = stack.getHardwareState();
					mListener.onHardwareConnectorStateChanged(networkType, hardwareState);
				}
			}

		});
	}

	/**
	 * Disconnect all Connections previously requested via {@link #requestSensorConnection(ConnectionParams,
	 * SensorConnection.Listener)} on all stacks.
	 */
	public void disconnectAllSensors() {
		// Does nothing once shut down. Requests for discovery are not touched here.
		if (!isInitialized()) {
			L.e("disconnectAllSensors HardwareConnector is shutdown");
			return;
		}

		L.i("disconnectAllSensors");
		for (Stack stack : mStacks.values()) {
			stack.disconnectAll();
		}
	}

	/**
	 * @return the version name of the host app package, or null if shut down
	 */
	@Nullable
	public String getApiVersion() {
		// Version name of the host app package, which differs from getVersion. Null when shut down
		// or when the package lookup fails.
		String apiVersion = null;
		try {
			synchronized (ML) {
				if (ML.context == null) {
					return null;
				}

				PackageManager pm = ML.context.getPackageManager();
				assert (pm != null);

				PackageInfo pInfo = pm.getPackageInfo(ML.context.getPackageName(), 0);
				assert (pInfo != null);

				apiVersion = pInfo.versionName;
			}

		} catch (NameNotFoundException e) {
			L.e("getApiVersion NameNotFoundException", e);
			e.printStackTrace();
		}

		return apiVersion;
	}

	/**
	 * Populate a Set with all previously discovered
	 * Connection Params.
	 * @param cps Set of Connection Params to be populated
	 */
	public void getDiscoveredConnectionParams(@NonNull Set<ConnectionParams> cps) {
		for (Stack stack : mStacks.values()) {
			stack.getDiscoveredConnectionParams(cps);
		}
	}

	/**
	 * Get all previously discovered Connection Params
	 * @return all previously discovered Connection Param discovered by
	 * any stack.
	 */
	@NonNull
	public Collection<ConnectionParams> getDiscoveredConnectionParams() {
		// A set, so equal params reported by more than one stack appear once.
		Set<ConnectionParams> cps = new HashSet<>();
		for (Stack stack : mStacks.values()) {
			stack.getDiscoveredConnectionParams(cps);
		}
		return cps;
	}

	/**
	 * Get the Hardware Connector state for the given NetworkType
	 *
	 * @param networkType type
	 * @return current state
	 */
	@NonNull
	public HardwareConnectorState getHardwareConnectorState(@NonNull NetworkType networkType) {
		Stack stack = mStacks.get(networkType);
		if (stack == null) {
			L.e("getHardwareConnectorState no stack", networkType);
			// Reached only after shutdown, because the constructor puts a stack for every type.
			return HardwareConnectorState.HARDWARE_NOT_SUPPORTED;
		}

		return stack.getHardwareState();
	}

	/**
	 * Get the SensorConnection for the given Connection Params.
	 * Note: SensorConnection for this Connection Params may not yet
	 * exist.
	 *
	 * @param cp a ConnectionParams
	 * @return the matching SensorConnection or null
	 */
	@Nullable
	public SensorConnection getSensorConnection(@NonNull ConnectionParams cp) {
		final NetworkType networkType = cp.getNetworkType();
		final Stack stack = mStacks.get(networkType);

		if (stack == null) {
			L.e("getSensorConnection no stack", networkType);
			return null;
		}

		return stack.getSensorConnection(cp);
	}

	/**
	 * Get the SensorConnection for the given HardwareConnector id.
	 * Note: SensorConnection for this id may not yet exist.
	 *
	 * @param sensorConnectionId a HardwareConnector sensor id
	 * @return the matching SensorConnection or null
	 */
	@Nullable
	public SensorConnection getSensorConnection(@NonNull String sensorConnectionId) {
		// Returns the first match found. HashMap iteration order is unspecified, so the stack that
		// is checked first can vary.
		for (Stack stack : mStacks.values()) {
			SensorConnection sensorConnection = stack.getSensorConnection(sensorConnectionId);
			if (sensorConnection != null) {
				return sensorConnection;
			}
		}

		return null;
	}

	/**
	 * Get all the existing SensorConnection.
	 *
	 * @return all the previously requested SensorConnection
	 */
	@NonNull
	public Collection<SensorConnection> getSensorConnections() {
		Collection<SensorConnection> connections = new ArrayList<>();

		for (Stack stack : mStacks.values()) {
			connections.addAll(stack.getSensorConnections());
		}

		return connections;
	}

	/**
	 * Returns whether sensor discovery is enabled by any listener on any NetworkType
	 *
	 * @return true if discovering
	 */
	public boolean isDiscovering() {
		return !mDiscoveryRequests.isEmpty();
	}

	/**
	 * Returns whether sensor discovery is enabled by the given listener on any NetworkType
	 *
	 * @param discoveryListener the listener that previously called {@link #startDiscovery(DiscoveryListener)}
	 * @return true if discovering
	 */
	public boolean isDiscovering(@NonNull DiscoveryListener discoveryListener) {
		for (DiscoveryRequest discoveryRequest : mDiscoveryRequests) {
			if (discoveryRequest.listener.equals(discoveryListener)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns whether sensor discovery is enabled by any listener on the given NetworkType
	 *
	 * @param networkType The NetworkType that the listener previously called {@link #startDiscovery
	 * (DiscoveryListener)}
	 * @return true if discovering
	 */
	public boolean isDiscovering(@NonNull NetworkType networkType) {
		for (DiscoveryRequest discoveryRequest : mDiscoveryRequests) {
			if (discoveryRequest.networkType.equals(networkType)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns whether sensor discovery is enabled by the given listener on the given NetworkType
	 *
	 * @param discoveryListener the listener that previously called {@link #startDiscovery(DiscoveryListener)}
	 * @param networkType       The NetworkType that the listener previously called {@link #startDiscovery
	 *                          (DiscoveryListener)}
	 * @return true if discovering
	 */
	public boolean isDiscovering(@NonNull DiscoveryListener discoveryListener,
								 @NonNull NetworkType networkType) {
		for (DiscoveryRequest discoveryRequest : mDiscoveryRequests) {
			if (discoveryRequest.listener.equals(discoveryListener) &&
					discoveryRequest.networkType == networkType) {
				return true;
			}
		}

		return false;
	}

	/**
	 * @return true if this connector is initialized (i.e. {@link android.content.Context} available)
	 */
	public boolean isInitialized() {
		synchronized (ML) {
			return ML.context != null;
		}
	}

	/**
	 * Returns the SensorConnection for this Connection Params.
	 * It is not necessary that sensor discovery is enabled.
	 *
	 * @param cp the Connection Params
	 * @param listener get updates connection changes
	 * @return The requested SensorConnection
	 * @throws IllegalStateException if there is no stack for the Connection Params' network type
	 */
	@NonNull
	public SensorConnection requestSensorConnection(@NonNull ConnectionParams cp,
			@Nullable SensorConnection.Listener listener) {
		L.i("requestSensorConnection", cp);

		NetworkType networkType = cp.getNetworkType();

		Stack stack = mStacks.get(networkType);

		if (stack == null) {
			// After shutdown mStacks is empty, so the null stack means the connector has been shut
			// down.
			throw new IllegalStateException("HardwareConnector is shutdown");
		}

		return stack.requestSensorConnection(cp, listener);
	}

	public void shutdown() {
		// Calling this a second time only logs and returns. Afterwards mStacks is empty, so every
		// lookup by type fails: requestSensorConnection throws, getSensorConnection returns null
		// and getHardwareConnectorState reports HARDWARE_NOT_SUPPORTED.
		synchronized (ML) {
			if (ML.context == null) {
				L.w("shutdown already shutdown");
				return;
			}

			L.i("shutdown");

			for (Stack stack : mStacks.values()) {
				stack.shutdown();
			}

			mStacks.clear();

			ML.context = null;
		}

		BTLECmdQueue.stop();
	}

	/**
	 * Find sensors by scanning all available Network Types.
	 * <p>
	 * To end the discovery process call {@link #stopDiscovery(DiscoveryListener)}
	 *
	 * @param discoveryListener get notified when sensors are found / lost
	 * @return the discovery result per Network Type
	 */
	@NonNull
	public DiscoveryResult startDiscovery(@NonNull DiscoveryListener discoveryListener) {
		return startDiscovery(discoveryListener, NetworkType.VALUES);
	}

	/**
	 * Find sensors by scanning the available Network Types.
	 * <p>
	 * To end the discovery process call {@link #stopDiscovery(DiscoveryListener)}
	 *
	 * @param discoveryListener get notified when sensors are found / lost
	 * @param networkTypes to discover on
	 * @return the discovery result per Network Type
	 */
	@NonNull
	public DiscoveryResult startDiscovery(@NonNull DiscoveryListener discoveryListener,
			@NonNull NetworkType... networkTypes) {

		// With no types given, nothing is recorded and the stacks are not refreshed.
		if (networkTypes.length == 0) {
			L.e("startDiscovery no networkTypes", discoveryListener);
			return new DiscoveryResult();
		}

		if (!isInitialized()) {
			L.e("startDiscovery HardwareConnector is shutdown", discoveryListener, Arrays.toString(networkTypes));
			return new DiscoveryResult();
		}

		L.i("startDiscovery", discoveryListener, Arrays.toString(networkTypes));

		// Types that a feature flag skips get no request. The returned result covers every type
		// that any listener still wants, not only the types passed in here.
		for (NetworkType networkType : networkTypes) {

			// SIM discovery only when feature 14 is enabled
            if (networkType.isSim() && !Features.isEnabled(14)) {
                L.i("startDiscovery SIM stack disabled");
                continue;
            }

			// Skip network types whose stack is disabled by a feature flag
			if (networkType.isAnt() && Features.isEnabled(17)) {
                L.i("startDiscovery ANT stack disabled", networkType);
                continue;
            }

			if (networkType.isAntShimano() && !Features.isEnabled(19)) {
                L.i("startDiscovery SHIMANO disabled", networkType);
                continue;
            }

            // When feature 18 is enabled, BTLE requests are not recorded, though a BTLE stack
            // still exists.
            if (networkType.isBtle() && Features.isEnabled(18)) {
                L.i("startDiscovery BTLE stack disabled");
                continue;
            }

			mDiscoveryRequests.add(new DiscoveryRequest(discoveryListener, networkType));
		}

		return refreshDiscoveryStates();

	}

	/**
	 * End the discovery process (if any).
	 *
	 * @param networkTypes types to end discovery on
	 */
	public void stopDiscovery(@NonNull NetworkType... networkTypes) {
		if (!isInitialized()) {
			L.e("stopDiscovery HardwareConnector is shutdown", ToString.obj(networkTypes));
			return;
		}

		L.i("stopDiscovery", ToString.obj(networkTypes));
		// An empty type list removes nothing, but the stacks are still refreshed.
		removeDiscoveryRequests(networkTypes);
		refreshDiscoveryStates();
	}

	// Remove existing requests on the network types - caller will call refreshDiscoveryStates
	private boolean removeDiscoveryRequests(@NonNull NetworkType... networkTypes) {
		List<DiscoveryRequest> removes = new ArrayList<>();

		for (NetworkType networkType : networkTypes) {
			for (DiscoveryRequest discoveryRequest : mDiscoveryRequests) {
				if (discoveryRequest.networkType == networkType) {
					removes.add(discoveryRequest);
				}
			}
		}

		boolean changed = false;

		for (DiscoveryRequest remove : removes) {
			L.i("removeDiscoveryRequests removing", remove);
			changed |= mDiscoveryRequests.remove(remove);
		}

		return changed;
	}

	// Tells each stack that it needs to start/stop discovery - if this fails we must remove the
	// request
	// from the list of requests so we do not spam the caller with continual failures
	@NonNull
	private DiscoveryResult refreshDiscoveryStates() {
		final Set<NetworkType> interestedNetworkTypes = new HashSet<>();
		for (DiscoveryRequest discoveryRequest : mDiscoveryRequests) {
			L.d("refreshDiscoveryStates", discoveryRequest);
			interestedNetworkTypes.add(discoveryRequest.networkType);
		}

		final Map<NetworkType, DiscoveryResult.DiscoveryResultCode> results = new HashMap<>();

		for (Stack stack : mStacks.values()) {
			stack.refreshDiscoveryState(interestedNetworkTypes, results);
		}

		// If discovery fails to start on a particular network type. Do not allow request
		// and notify caller.
		for (Map.Entry<NetworkType, DiscoveryResult.DiscoveryResultCode> entry : results.entrySet()) {
			assert (entry != null);

			final NetworkType networkType = entry.getKey();
			final DiscoveryResult.DiscoveryResultCode discoveryResultCode = entry.getValue();
			assert (networkType != null);
			assert (discoveryResultCode != null);

			// The removal runs first, so the error is logged only when requests were really
			// cleared, not on every refresh that repeats the same failure.
			if (!discoveryResultCode.success() && removeDiscoveryRequests(networkType)) {
				L.e("refreshDiscoveryStates", networkType, discoveryResultCode,
						"clearing discovery clients");
			}
		}

		return new DiscoveryResult(results);
	}

	/**
	 * End the discovery process (if any).
	 *
	 * @param discoveryListener previously called {@link #startDiscovery(DiscoveryListener)}
	 * @param networkTypes types to end discovery on
	 */
	public void stopDiscovery(@NonNull DiscoveryListener discoveryListener,
							  @NonNull NetworkType... networkTypes) {
		if (!isInitialized()) {
			L.e("stopDiscovery HardwareConnector is shutdown", discoveryListener, Arrays.toString
					(networkTypes));
			return;
		}

		L.i("stopDiscovery", discoveryListener, Arrays.toString(networkTypes));

		List<DiscoveryRequest> removes = new ArrayList<>();

		for (NetworkType networkType : networkTypes) {
			for (DiscoveryRequest discoveryRequest : mDiscoveryRequests) {
				if (discoveryRequest.listener.equals(discoveryListener) &&
						discoveryRequest.networkType == networkType) {
					removes.add(discoveryRequest);
				}
			}
		}

		for (DiscoveryRequest remove : removes) {
			mDiscoveryRequests.remove(remove);
		}

		refreshDiscoveryStates();
	}

	/**
	 * End the discovery process (if any).
	 */
	public void stopDiscovery() {
		if (!isInitialized()) {
			L.e("stopDiscovery HardwareConnector is shutdown");
			return;
		}

		L.i("stopDiscovery");
		// Clears requests from every listener, not only the caller's.
		mDiscoveryRequests.clear();
		refreshDiscoveryStates();
	}

	/**
	 * End the discovery process (if any).
	 *
	 * @param discoveryListener previously called {@link #startDiscovery(DiscoveryListener)}
	 */
	public void stopDiscovery(@NonNull DiscoveryListener discoveryListener) {
		if (!isInitialized()) {
			L.e("stopDiscovery HardwareConnector is shutdown", discoveryListener);
			return;
		}

		L.i("stopDiscovery", discoveryListener);

		List<DiscoveryRequest> removes = new ArrayList<>();

		for (DiscoveryRequest discoveryRequest : mDiscoveryRequests) {
			if (discoveryRequest.listener.equals(discoveryListener)) {
				removes.add(discoveryRequest);
			}
		}

		for (DiscoveryRequest remove : removes) {
			mDiscoveryRequests.remove(remove);
		}

		refreshDiscoveryStates();
	}

	/**
	 * Only logs missing permissions and never throws, so construction goes on without them.
	 */
	private static void checkPermissions(@NonNull Context context) {
		final String[] perms;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			perms = new String[]{
				android.Manifest.permission.BLUETOOTH,
				android.Manifest.permission.BLUETOOTH_ADMIN,
				android.Manifest.permission.WAKE_LOCK,
				android.Manifest.permission.INTERNET,
				android.Manifest.permission.ACCESS_NETWORK_STATE };

		} else {
			perms = new String[]{
				android.Manifest.permission.BLUETOOTH,
				android.Manifest.permission.BLUETOOTH_ADMIN,
				android.Manifest.permission.WAKE_LOCK,
				android.Manifest.permission.INTERNET,
				android.Manifest.permission.ACCESS_NETWORK_STATE,
				android.Manifest.permission.ACCESS_FINE_LOCATION };
		}

		for (String perm : perms) {
			if (AppEnv.hasPermission(context, perm)) {
				L.v("checkPermissions", perm, "OK");
			} else {
				L.e("checkPermissions WARNING missing permission", perm, "some features may not work correctly!");
			}
		}
	}

	/**
	 * @return the current HardwareConnector version
	 */
	@NonNull
	public String getVersion() {
		// Fixed library version string, unrelated to the host app version returned by
		// getApiVersion.
		return VERSION_2;
	}

}
