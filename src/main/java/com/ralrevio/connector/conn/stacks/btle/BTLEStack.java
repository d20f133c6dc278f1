/*
 * Runs Bluetooth Low Energy discovery. Reports from a scanner and a Timex checker go through
 * onDiscoveryResult, which keeps one BTLEConnectionParams per device in a shared set. It tells the
 * observer about new, updated and lost devices through a DiscoveryHelper. All discovery state
 * lives in ML and is touched only while synchronized on it, and a non-null discoveryHelper marks
 * discovery as running. A one-second poller switches the scanner on and off and drops stale
 * devices. refreshDiscoveryState starts or stops the whole cycle.
 */
package com.ralrevio.connector.conn.stacks.btle;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.intents.BluetoothIntentListener;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.common.threading.RunPoller;
import com.ralrevio.connector.HardwareConnectorEnums.HardwareConnectorState;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.BTLEConnectionParams;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.conn.devices.btle.BTLEDevice;
import com.ralrevio.connector.conn.stacks.Stack;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult.DiscoveryResultCode;
import com.ralrevio.connector.util.Features;
import com.ralrevio.connector.util.btle.BTLEChecker;
import com.ralrevio.connector.util.btle.BTLEChecker.BTLEStatus;
import com.ralrevio.connector.util.log.GoogleAnalytics;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The Bluetooth stack (Bluetooth Low Energy)
 * - detects when devices come in/out of range as BTLESensorConnections are
 * connected a this layer can connect to the btle based connections
 */
public class BTLEStack extends Stack {
	
    @NonNull
    private static final Logger L = new Logger("BTLEStack");
    
    /**
     * Counted in polls of the one-second poller: 18000 / 1000 gives 18 polls of scanning before
     * the scanner is stopped.
     */
    private static final long DISCOVERY_CYCLE_ACTIVE_POLLS = 18000 / 1000; // 18 seconds
    
    /**
     * The scanner restarts 2 polls after it stops, so one full cycle is 18 + 2 = 20 polls.
     */
    private static final long DISCOVERY_CYCLE_SLEEP_POLLS = 2000 / 1000; // 2 seconds
    
    /**
     * A device is dropped once its RSSI is at least 20 seconds old, one full cycle, so it has the
     * whole cycle, sleep phase included, to be reported again.
     */
    private static final long MAX_DISCOVERED_DEVICE_RSSI_AGE_SEC = DISCOVERY_CYCLE_SLEEP_POLLS + DISCOVERY_CYCLE_ACTIVE_POLLS;
    
    /**
     * A second source of results, started and stopped together with the scanner; its reports enter
     * through onDiscoveryResult like scanner reports.
     */
    @NonNull
    private final TimexChecker mTimexChecker;
    
    // Code responsible for scanning of new BTLE advertising devices
    @NonNull
    private final BTLEStackScanner mBTLEStackScanner;
    
    @NonNull
    private final BTLEStackScanner.Parent mBTLEStackScannerParent = new BTLEStackScanner.Parent() {

		@Override
		public void onDiscoveryResult(@NonNull String deviceName, @NonNull BluetoothDevice bluetoothDevice, int rssi, @NonNull SensorType sensorType, @Nullable BTLEAdvData advData) {
			BTLEStack.this.onDiscoveryResult(deviceName, bluetoothDevice, rssi, sensorType, advData);
		}

		@Override
		@NonNull
		public Context getContext() {
			return mContext;
		}
    	
    };
    
    // Periodic poll code to start/stop discovery, and check for devices leaving range
    @NonNull
    private final RunPoller mDiscoveryPoller = RunPoller.main(1000, "BTLEStack.Discovery", new Runnable() {
		
		@Override
		public void run() {
			// Holding ML for the whole tick stops onDiscoveryResult from changing discoveredParams
			// while the iterator walks it.
			synchronized (ML) {
				// stopDiscovery clears the helper before it stops the poller, so a tick can still
				// land here; it is only logged.
				if (ML.discoveryHelper == null) { 
					L.e("onDiscoveryPoll unexpected poll while NOT discovering");
				} else {
					// When the count reaches 18 the scanner stops, and at 20 it restarts and the
					// count resets, so the pattern repeats every 20 polls; other ticks only check
					// ages.
					long pollCount = mDiscoveryPoller.getPollCount();
					if (pollCount == DISCOVERY_CYCLE_ACTIVE_POLLS) {
						L.i("onDiscoveryPoll discovery sleeping");
						mBTLEStackScanner.stopDiscovery();
					} else if (pollCount == DISCOVERY_CYCLE_ACTIVE_POLLS + DISCOVERY_CYCLE_SLEEP_POLLS) {
						DiscoveryResultCode result = mBTLEStackScanner.startDiscovery();
						L.ie(result.success(), "onDiscoveryPoll startDiscovery", result);
						// The count is reset whether or not the restart succeeded, so a failed
						// restart is tried again at the end of the next cycle.
						mDiscoveryPoller.resetPollCount();
					}
						
					// An explicit iterator lets stale entries be removed during the walk without a
					// ConcurrentModificationException.
					Iterator<BTLEConnectionParams> iterator = ML.discoveredParams.iterator();
					while (iterator.hasNext()) {
						BTLEConnectionParams cp = iterator.next();
						assert (cp != null);
						
						TimeInstant rssiTime = cp.getRssiTime();
						// Example: a device last heard 20 seconds ago has age 20 >= 20 and is
						// dropped; at 19 seconds it stays.
						if (rssiTime.getAge().asSeconds() >= MAX_DISCOVERED_DEVICE_RSSI_AGE_SEC) {
							L.w("onDiscoveryPoll discovered device lost", cp);
							// The RSSI is zeroed before the entry is removed and the lost callback
							// is posted with the same params object.
							cp.setRssi(0);
							iterator.remove();
							ML.discoveryHelper.notifyDiscoveredDeviceLost(cp);
						}
					}
				}
			}
		}
	});
	
	/**
	 * DiscoveryHelper is used to let the app know about discovery results
	 */
	private class DiscoveryHelper {
		
		/**
		 * Callbacks are posted through this handler instead of calling the listener directly from
		 * code that holds ML.
		 */
		@NonNull
		private final Handler mCallbackHandler;
		
		@NonNull
		private final DiscoveryListener mListener;

		public DiscoveryHelper(@NonNull DiscoveryListener listener) {
			mListener = listener;
			mCallbackHandler = Handler.main("DiscoveryHelper");
		}
		
		// ////////////////////////////////////////////////////////////////////////////////////////
		//
		// MAKE CALLBACKS
		//
		// ////////////////////////////////////////////////////////////////////////////////////////

		public void notifyDeviceDiscovered(ConnectionParams connectionParams) {
			// Null is rejected with IllegalArgumentException before anything is posted, so the
			// failure shows at the caller and not in the queued task.
			if (connectionParams == null)
				throw new IllegalArgumentException();
			
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					mListener.onDeviceDiscovered(connectionParams);
				}
			});
		}

		public void notifyDiscoveredDeviceRssiChanged(@NonNull final BTLEConnectionParams connectionParams) {
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					// The RSSI is read when the task runs, not when it is posted, so the listener
					// sees the latest value even if several updates were queued.
					mListener.onDiscoveredDeviceRssiChanged(connectionParams, connectionParams.getRssi());
				}
			});
		}
		
		public void notifyDiscoveredDeviceLost(@NonNull final ConnectionParams connectionParams) {
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					mListener.onDiscoveredDeviceLost(connectionParams);
				}
			});
		}
		
	}
	
	// ////////////////////////////////////////////////////////////////////////////////////////
	//
	// INTERNAL STATE
	//
	// ////////////////////////////////////////////////////////////////////////////////////////

	// -- MUST LOCK --------------------------------------------------------------------------------

	private static class MustLock {
		/**
		 * Devices seen in the current session, compared by BTLEConnectionParams equality; cleared
		 * at each successful start.
		 */
		@NonNull
		final Set<BTLEConnectionParams> discoveredParams = new HashSet<BTLEConnectionParams>();
		
		/**
		 * Set only in startDiscovery and cleared only in stopDiscovery; the poller and
		 * onDiscoveryResult do nothing while it is null.
		 */
		@Nullable
		DiscoveryHelper discoveryHelper;
		
		/*
		 * Devices already reported to Google Analytics, so each is only
		 * reported once
		 */
		@NonNull
		final Set<BTLEConnectionParams> discoveredParamsHistory = new HashSet<BTLEConnectionParams>();
	}
	
	/**
	 * A single lock object; every read or write of its fields below happens inside synchronized
	 * (ML).
	 */
	@NonNull
	private final MustLock ML = new MustLock();
	
	// -- CONSTRUCTOR ------------------------------------------------------------------------------
	
	public BTLEStack(@NonNull Context stackContext, @NonNull Observer observer) {
		super(stackContext, observer);
		IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		// mBluetoothIntentListener is declared after the constructor, but field initializers run
		// before this body, so it is already built here.
		mBluetoothIntentListener.start(stackContext);
		mTimexChecker = new TimexChecker() {

			@Override
			protected void onTimexDiscovered(@NonNull String deviceName, @NonNull BluetoothDevice bluetoothDevice) {
				// Timex reports take the same path as scanner reports, with RSSI -100, sensor type
				// DISPLAY and no advertising data.
				BTLEStack.this.onDiscoveryResult(deviceName, bluetoothDevice, -100, SensorType.DISPLAY, null);
			}
		};

		mBTLEStackScanner = BTLEStackScanner.create(mBTLEStackScannerParent);
	}

	@NonNull
	private final BluetoothIntentListener mBluetoothIntentListener = new BluetoothIntentListener() {
		@Override
		protected void onBtleStateChanged(@NonNull BtleState state, @NonNull BtleState prevState) {
			L.i("onBtleStateChanged from", prevState, "to", state);
			// Only DISABLING triggers action, stopping discovery and interrupting BTLE devices;
			// every state still reaches the observer notification.
			switch (state) {
			case DISABLING:
				stopDiscovery();
				interuptAll("BTLEStack BluetoothAdapter.DISABLING");
				break;
			}
			// The observer gets a freshly computed hardware state, not the BtleState received.
			mObserver.onHardwareStateChanged(BTLEStack.this, getHardwareState());
		}
	};

	// ////////////////////////////////////////////////////////////////////////////////////////
	//
	// INTERNAL
	//
	// ////////////////////////////////////////////////////////////////////////////////////////
	
	// start
	@NonNull
	private DiscoveryResultCode startDiscovery() {
		// A disabled or unsupported adapter returns a code here without touching ML or the
		// scanner.
		final HardwareConnectorState hardwareState = getHardwareState();
		L.ie(hardwareState.ready(), "startDiscovery", hardwareState);
		
		switch (hardwareState) {
		case HARDWARE_NOT_ENABLED:
			return DiscoveryResultCode.HARDWARE_NOT_ENABLED;
		case HARDWARE_NOT_SUPPORTED:
			return DiscoveryResultCode.HARDWARE_NOT_SUPPORTED;
		case HARDWARE_READY:
			break;
		default:
			throw new AssertionError("startDiscoveryInternal unexpected enum constant " + hardwareState);
		}

		synchronized (ML) {
			// A running session is not restarted; the discovered set stays as it is.
			if (ML.discoveryHelper != null) {
				L.v("startDiscovery DISCOVERY_ALREADY_IN_PROGRESS");
				return DiscoveryResultCode.DISCOVERY_ALREADY_IN_PROGRESS;
			}
		}
		
		DiscoveryResultCode result;

		// The scanner starts outside the lock, and the helper is installed only if that succeeds,
		// so a failed start leaves the stack not discovering.
		result = mBTLEStackScanner.startDiscovery();
		if (result.success()) {
			L.i("startDiscoveryInternal OK");
			
			synchronized (ML) {
				// Each session starts empty so devices from an earlier session are not reported as
				// present.
				ML.discoveredParams.clear();
				ML.discoveryHelper = new DiscoveryHelper(mObserver);
				// Connected sensors are announced and added at once, before any scan report; the
				// cast needs every connection on this stack to carry BTLEConnectionParams.
				Collection<SensorConnection> sensorConnections = getSensorConnections();
				for (SensorConnection sensorConnection : sensorConnections) {
					if (sensorConnection.isConnected()) {
						ConnectionParams connectionParams = sensorConnection.getConnectionParams();
						ML.discoveryHelper.notifyDeviceDiscovered(connectionParams);
						ML.discoveredParams.add((BTLEConnectionParams) connectionParams);
					}
				}
			}
			
			// The poller, and with it the 18/2 scan cycle and stale-device removal, runs only when
			// Features.isEnabled(15) is false.
			if (! Features.isEnabled(15)) {
				mDiscoveryPoller.start();
			}
			
			mTimexChecker.startDiscovery(mContext);
		} else {
			L.e("startDiscoveryInternal FAILED");
		}
		
		return result;
	}

	/**
	 * Each report is matched to a known device by address, ignoring case, and by BluetoothDevice
	 * name, both null-safe. A match is updated in place; otherwise a new entry is created.
	 */
	protected void onDiscoveryResult(@NonNull String deviceName, @NonNull BluetoothDevice bluetoothDevice, int rssi, @NonNull SensorType sensorType, @Nullable BTLEAdvData advData) {
		BTLEConnectionParams newCp = null;
		synchronized (ML) {
			// Reports from the scanner or Timex checker that arrive after stopDiscovery are
			// dropped.
			if (ML.discoveryHelper == null) {
				L.w("onDiscoveryResult rcvd while not discovering");
				return;
			}

			for (BTLEConnectionParams btleConnectionParams : ML.discoveredParams) {
				BluetoothDevice matchBLEDevice = btleConnectionParams.getBluetoothDevice();
				// Matching reads getName from both BluetoothDevice objects; the deviceName
				// argument is used only when creating a new entry.
				String potentialDeviceName = bluetoothDevice.getName();
				String matchDeviceName = matchBLEDevice.getName();
				String potentialAddress = bluetoothDevice.getAddress();
				if (potentialAddress != null) {
					// Locale.US keeps lowercasing independent of the device locale, so addresses
					// that differ only in case compare equal.
					potentialAddress = potentialAddress.toLowerCase(Locale.US);
				}
				String matchAddress = matchBLEDevice.getAddress();
				if (matchAddress != null) {
					matchAddress = matchAddress.toLowerCase(Locale.US);
				}
				if (nullSafeEquals(potentialAddress, matchAddress) && nullSafeEquals(potentialDeviceName, matchDeviceName)) {
					newCp = btleConnectionParams;
					break;
				}
			}
			
			if (newCp != null) {
				L.v("onDiscoveryResult device already found", newCp);
				newCp.setRssi(rssi);
				// Advertising data already stored is kept when this report carries none.
				if (advData != null) {
					newCp.setAdvData(advData);
				}
				ML.discoveryHelper.notifyDiscoveredDeviceRssiChanged(newCp);
			} else {
				newCp = new BTLEConnectionParams(deviceName, bluetoothDevice, sensorType);
				newCp.setRssi(rssi);
				if (advData != null) {
					newCp.setAdvData(advData);
				}
				L.i("onDiscoveryResult new device found", newCp);
				ML.discoveredParams.add(newCp);
				ML.discoveryHelper.notifyDeviceDiscovered(newCp);

				// Report each device to Google Analytics only once
				if (! ML.discoveredParamsHistory.contains(newCp)) {
					ProductType productType = newCp.getProductType();
					GoogleAnalytics.discoveredDevice(mContext, productType);
					ML.discoveredParamsHistory.add(newCp);
				}
			}
		}
	}
	 
	// stop
	private void stopDiscovery() {
		boolean wasDiscovering;
		synchronized (ML) {
			// Clearing the helper under the lock is enough to make ticks and late reports no-ops,
			// even before the scanner and poller stop.
			wasDiscovering = ML.discoveryHelper != null;
			ML.discoveryHelper = null;
		}

		if (wasDiscovering) {
			L.i("stopDiscovery");
			// Only a running session stops the scanner; the poller and Timex checker are stopped
			// every time, so repeated calls just log.
			mBTLEStackScanner.stopDiscovery();
		} else {
			L.i("stopDiscovery already stopped");
		}

		mDiscoveryPoller.stop();
		
		mTimexChecker.stopDiscovery();
		
		// Do not disconnect any active connections
		// don't mess with state of disconnecting connections
	}
	
	// ////////////////////////////////////////////////////////////////////////////////////////
	//
	// API
	//
	// ////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void shutdown() {
		L.i("shutdown");
		super.shutdown();
		// Bluetooth state events stop before discovery does, so a later DISABLING event can no
		// longer stop discovery or interrupt devices.
		mBluetoothIntentListener.stop();
		stopDiscovery();
	}

	// -- MISC -------------------------------------------------------------------------------------

	@Override
	public boolean isEnabled() {
		return getHardwareState().ready();
	}

	@Override
	@NonNull
	public NetworkType getNetworkType() {
		return NetworkType.BTLE;
	}

	@Override
	@NonNull
	public HardwareConnectorState getHardwareState() {
		// Checked on every call, not cached, so the result reflects the adapter at that moment.
		final BTLEStatus status = BTLEChecker.checkStatus(mContext);
		
		switch (status) {
		case BTLE_ENABLED:
			return HardwareConnectorState.HARDWARE_READY;
			
		case BTLE_NOT_ENABLED:
			return HardwareConnectorState.HARDWARE_NOT_ENABLED;
			
		case BT_NOT_SUPPORTED:
		case BTLE_NOT_SUPPORTED:
			return HardwareConnectorState.HARDWARE_NOT_SUPPORTED;
		}
		
		throw new AssertionError("Unexpected enum constant " + status);
	}
	
	@Override
	public boolean isDiscovering() {
		synchronized (ML) {
			return  ML.discoveryHelper != null;
		}
	}
	
	@Override
	public void getDiscoveredConnectionParams(@NonNull Set<ConnectionParams> cps) {
		synchronized (ML) {
			// The caller's set receives the current entries under the lock, so it cannot see a
			// half-updated set.
			cps.addAll(ML.discoveredParams);
		}
	}

	// -- INTERNAL ---------------------------------------------------------------------------------
	
	public void interuptAll(@NonNull String reason) {
		L.i("interuptAll", reason);

		// Only devices that are BTLEDevice instances are interrupted; other connections are left
		// alone.
		Collection<SensorConnection> sensorConnections = getSensorConnections();
		for (SensorConnection sensorConnection : sensorConnections) {
			BaseDevice bluetoothDevice = sensorConnection.getDevice();
			if (bluetoothDevice instanceof BTLEDevice) {
				((BTLEDevice) bluetoothDevice).interrupt(reason);
			}
		}
	}

	@Override
	public void refreshDiscoveryState(
			@NonNull Set<NetworkType> interestedStates,
			@NonNull Map<NetworkType, DiscoveryResultCode> discoveryResults) {
		// A result is stored only when BTLE discovery is requested; stopping leaves
		// discoveryResults without a BTLE entry.
		if (interestedStates.contains(NetworkType.BTLE)) {
			DiscoveryResultCode result = startDiscovery();
			discoveryResults.put(NetworkType.BTLE, result);
		} else {
			stopDiscovery();
		}
	}
	
	@Override
	@NonNull
	protected Logger L() {
		return L;
	}
	
    private static boolean nullSafeEquals(@Nullable Object obj1, @Nullable Object obj2)
    {
        // True when both are null or the same object; otherwise it falls back to equals on the
        // first.
        return obj1 == obj2 || (obj1 != null && obj1.equals(obj2));
    }
}
