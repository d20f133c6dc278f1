/*
 * Runs Bluetooth LE discovery and reports the sensors it finds to a DiscoveryListener.
 * startDiscovery starts an LE scan, a poller and the TimexConnector binding. Scan hits and
 * connector reports both go through onDiscoveryResult, which adds new devices to discoveredParams
 * or refreshes the RSSI of known ones. pollDiscovery periodically pauses and restarts the scan and
 * drops devices whose RSSI reading has aged out, and stopDiscovery tears all three sources down.
 * All discovery state lives in discoveryState and is touched only while holding its monitor, while
 * listener callbacks are posted to a Handler so they run outside that lock.
 */
package com.ralrevio.connector.conn.stacks.btle;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums.HardwareConnectorState;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.BTLEConnectionParams;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.GenericDevice;
import com.ralrevio.connector.conn.devices.btle.BTLEDevice;
import com.ralrevio.connector.conn.stacks.Stack;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult.DiscoveryResultCode;
import com.ralrevio.connector.util.btle.BTLEChecker;
import com.ralrevio.connector.util.btle.BTLEChecker.BTLEStatus;
import com.ralrevio.connector.util.btle.BTLEScanRecord;
import com.ralrevio.connector.util.log.GoogleAnalytics;
import com.ralrevio.connector.util.threading.Poller;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BTLEStack extends Stack {

    private final static Logger LOG4 = new Logger("BTLEStack");

    /**
     * Devices reported by the external service have no scan record or RSSI reading, so they are
     * fed to onDiscoveryResult with a fixed RSSI of -100 and the DISPLAY sensor type.
     */
    private final TimexConnector timexConnector = new TimexConnector() {

        @Override
        protected void onDeviceDiscovered(String name, BluetoothDevice device) {
            onDiscoveryResult(name, device, -100, SensorType.DISPLAY);
        }

    };

    /**
     * Drives pollDiscovery while discovery runs; it is started only after a successful startLeScan
     * and stopped in stopDiscovery.
     */
    private final Poller discoveryPoller = new Poller(500) {

        @Override
        protected void onPoll() {
            pollDiscovery();
        }

    };

    /**
     * Scan hits whose record BTLEScanRecord cannot map to a sensor type are dropped here, so only
     * recognised sensors reach onDiscoveryResult.
     */
    @SuppressWarnings("deprecation")
    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            SensorType sensorType = BTLEScanRecord.getSensorTypeFromScanRecord(scanRecord);
            if (sensorType != null) {
                onDiscoveryResult(device.getName(), device, rssi, sensorType);
            }
        }

    };

    /**
     * Posts listener callbacks through a Handler made with no Looper argument, so they run on the
     * thread that called startDiscovery, which must have a Looper, and never inside the
     * discoveryState lock the callers hold.
     */
    private class ResultDispatcher {

        private final Handler handler = new Handler();

        private final DiscoveryListener listener;

        public ResultDispatcher(DiscoveryListener listener) {
            super();
            this.listener = listener;
        }

        public void dispatchDiscovered(final ConnectionParams params) {
            // Only this dispatch rejects null params, and the IllegalArgumentException is thrown
            // to the caller, not on the handler thread.
            if (params == null)
                throw new IllegalArgumentException();
            handler.post(new Runnable() {

                @Override
                public void run() {
                    listener.onDeviceDiscovered(params);
                }
            });
        }

        public void dispatchRssi(final BTLEConnectionParams params) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // The RSSI is read when the runnable runs, not when it was posted, so a
                    // setRssi made in between is what the listener sees.
                    listener.onDiscoveredDeviceRssiChanged(params, params.getRssiMeasurement().getRssi());
                }
            });
        }

        public void dispatchLost(final ConnectionParams params) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    listener.onDiscoveredDeviceLost(params);
                }
            });
        }

    }

    /**
     * resultDispatcher doubles as the discovering flag: non-null means a scan is running.
     * discoveredParams is cleared on each start, but reportedParams is never cleared, so each
     * device, as told apart by BTLEConnectionParams equality, is reported to analytics at most
     * once per stack instance.
     */
    private static class DiscoveryState {

        Set<BTLEConnectionParams> discoveredParams = new HashSet<>();

        ResultDispatcher resultDispatcher;

        Set<BTLEConnectionParams> reportedParams = new HashSet<>();

    }

    private final DiscoveryState discoveryState = new DiscoveryState();

    /**
     * stateReceiver is declared after this constructor but is already set here, because instance
     * field initializers run before the constructor body; destroy unregisters it.
     */
    public BTLEStack(Context context, Observer observer) {
        super(context, observer);

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        mContext.registerReceiver(stateReceiver, filter);
    }

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only STATE_TURNING_OFF triggers a reset, stopping discovery and BTLE device work
            // before the adapter is off; every other state, including unknown ones, only notifies
            // the observer.
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                boolean reset = false;
                LOG4.i("onReceive " + state);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        break;
                    case BluetoothAdapter.STATE_ON:
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        reset = true;
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        break;
                    default:
                        LOG4.e("onReceive UNKNOWN STATE", state);
                }
                if (reset) {
                    stopDiscovery();
                    interuptAll();
                }
                // The observer gets the state from getHardwareState, which queries BTLEChecker
                // again, not from the broadcast extra.
                mObserver.onHardwareStateChanged(BTLEStack.this, getHardwareState());
            }
        }

    };

    @Override
    @Deprecated
    public DiscoveryResultCode startDiscovery(DiscoveryListener listener) {
        LOG4.d("discoverDevices");

        // Only HARDWARE_READY starts anything; the other two states map straight to result codes,
        // and any other state fails with AssertionError.
        HardwareConnectorState hardwareConnectorState = getHardwareState();
        LOG4.de(hardwareConnectorState.ready(), "startDiscovery", hardwareConnectorState);

        DiscoveryResultCode result;

        switch (hardwareConnectorState) {
            case HARDWARE_READY:
                // A second call while discovering returns DISCOVERY_ALREADY_IN_PROGRESS and leaves
                // the running scan and its listener in place.
                synchronized (discoveryState) {
                    if (discoveryState.resultDispatcher != null) {
                        LOG4.e("discoverDevices already discovering");
                        return DiscoveryResultCode.DISCOVERY_ALREADY_IN_PROGRESS;
                    }
                }
                boolean startOK = getBluetoothAdapter().startLeScan(leScanCallback);
                LOG4.de(startOK, "discoverDevices startLeScan", startOK ? "OK" : "FAILED");
                if (startOK) {
                    // Already connected sensors are announced first and seeded into
                    // discoveredParams, so later scan hits for them take the RSSI-update path
                    // instead of being announced again; their params must be BTLEConnectionParams
                    // or the cast throws ClassCastException.
                    synchronized (discoveryState) {
                        discoveryState.discoveredParams.clear();
                        discoveryState.resultDispatcher = new ResultDispatcher(listener);
                        for (SensorConnection connection : getSensorConnections()) {
                            if (connection.isConnected()) {
                                ConnectionParams params = connection.getConnectionParams();
                                discoveryState.resultDispatcher.dispatchDiscovered(params);
                                discoveryState.discoveredParams.add((BTLEConnectionParams) params);
                            }
                        }
                    }
                    result = DiscoveryResultCode.SUCCESS;
                    // The poller and external-service binding start only after the scan started;
                    // on FAILED nothing is left running and resultDispatcher stays null.
                    discoveryPoller.start();
                    timexConnector.bind(mContext);
                } else {
                    result = DiscoveryResultCode.FAILED;
                }
                break;
            case HARDWARE_NOT_ENABLED:
                result = DiscoveryResultCode.HARDWARE_NOT_ENABLED;
                break;
            case HARDWARE_NOT_SUPPORTED:
                result = DiscoveryResultCode.HARDWARE_NOT_SUPPORTED;
                break;
            default:
                throw new AssertionError("startDiscovery unexpected enum constant " + hardwareConnectorState);
        }
        return result;
    }

    /**
     * Results arriving while resultDispatcher is null, such as late callbacks after stopDiscovery,
     * are logged and dropped.
     */
    protected void onDiscoveryResult(String name, BluetoothDevice device, int rssi, SensorType sensorType) {
        synchronized (discoveryState) {
            if (discoveryState.resultDispatcher == null) {
                LOG4.e("onDiscoveryResult not discovering");
                return;
            }

            // Check if device address matches one in the discovered set
            BTLEConnectionParams foundParams = null;
            // Devices are matched by Bluetooth address, ignoring case, with a linear walk over
            // discoveredParams.
            for (BTLEConnectionParams params : discoveryState.discoveredParams) {
                if (device.getAddress().equalsIgnoreCase(params.getBluetoothDevice().getAddress())) {
                    foundParams = params;
                    break;
                }
            }

            // A known device only gets its RSSI refreshed and an RSSI-change callback; the
            // repeated reports from timexConnector's poller and the connected sensors seeded at
            // start are handled here.
            if (foundParams != null) {
                // We've seen this device before ...
                LOG4.v("onDiscoveryResult device already found", foundParams);
                foundParams.setRssi(rssi);
                discoveryState.resultDispatcher.dispatchRssi(foundParams);
            } else {
                final BTLEConnectionParams newParams = new BTLEConnectionParams(name, device, sensorType);
                newParams.setRssi(rssi);
                LOG4.d("onDiscoveryResult new device found", newParams);
                discoveryState.discoveredParams.add(newParams); // Add to known list
                discoveryState.resultDispatcher.dispatchDiscovered(newParams);
                // reportedParams survives stop and restart, so a device that is lost and found
                // again is announced to the listener again but not reported to analytics again.
                if (!discoveryState.reportedParams.contains(newParams)) {
                    ProductType productType = newParams.getProductType();
                    GoogleAnalytics.discoveredDevice(mContext, productType);
                    discoveryState.reportedParams.add(newParams);
                }
            }
        }
    }

    /**
     * Runs on each discoveryPoller tick and does two jobs: it cycles the LE scan off and on, then
     * reports devices that have not been seen recently as lost.
     */
    private void pollDiscovery() {
        if (!isDiscovering()) {
            LOG4.e("onDiscoveryPoll unexpected poll while NOT discovering");
            return;
        }
        long count = discoveryPoller.getPollCount();
        // At poll count 9 the scan is stopped, and at count 10 it is restarted and the count
        // reset, so the scan is idle for one poll interval in each cycle; a stopLeScan failure is
        // only logged.
        if (count == 9) {
            LOG4.v("onDiscoveryPoll discovery sleeping");
            try {
                BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
                //noinspection deprecation
                bluetoothAdapter.stopLeScan(leScanCallback);
            } catch (Exception e) {
                LOG4.e("onDiscoveryPoll stopLeScan", e.getMessage());
                e.printStackTrace();
            }
        } else if (count == 10) {
            // A failed restart is only logged; the count is still reset, so the next stop and
            // start come a full cycle later.
            final BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
            //noinspection deprecation
            final boolean ok = bluetoothAdapter.startLeScan(leScanCallback);
            LOG4.ve(ok, "onDiscoveryPoll discovery active", ok ? "OK" : "FAILED");
            discoveryPoller.resetPollCount();
        }

        synchronized (discoveryState) {
            // Checked again under the lock because stopDiscovery may have run since the
            // isDiscovering check.
            if (discoveryState.resultDispatcher == null) {
                return;
            }
            // Stale params are collected first and removed in a second loop, since removing from
            // the HashSet while iterating it would throw ConcurrentModificationException.
            List<BTLEConnectionParams> remove = new ArrayList<>();
            for (BTLEConnectionParams connectionParams : discoveryState.discoveredParams) {
                // A device is lost once its RSSI measurement is at least 10000 ms old per
                // getAgeMs; its RSSI is zeroed first, so the params object handed to dispatchLost,
                // and any reference a caller still holds, reads 0.
                if (connectionParams.getRssiMeasurement().getAgeMs() >= 10000) {
                    connectionParams.setRssi(0);
                    remove.add(connectionParams);
                }
            }
            for (ConnectionParams connectionParams : remove) {
                LOG4.w("onDiscoveryPoll discovered device lost", connectionParams);
                discoveryState.discoveredParams.remove(connectionParams);
                discoveryState.resultDispatcher.dispatchLost(connectionParams);
            }
        }
    }

    /**
     * Clearing resultDispatcher under the lock makes onDiscoveryResult and pollDiscovery ignore
     * callbacks still in flight. stopLeScan runs only if discovery was running and its exceptions
     * are logged, not thrown; the poller and binding are stopped on every call, and unbind does
     * nothing when not bound.
     */
    @Override
    public void stopDiscovery() {
        LOG4.d("stopDiscovery");
        boolean wasDiscovering = false;
        synchronized (discoveryState) {
            wasDiscovering = discoveryState.resultDispatcher != null;
            discoveryState.resultDispatcher = null;
        }
        if (wasDiscovering) {
            try {
                BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
                //noinspection deprecation
                bluetoothAdapter.stopLeScan(leScanCallback);
            } catch (Exception e) {
                LOG4.e("stopDiscovery", e.getMessage());
                e.printStackTrace();
            }
        } else {
            LOG4.d("stopDiscovery already stopped");
        }
        discoveryPoller.stop();
        timexConnector.unbind();
    }

    @Override
    protected void destroy() {
        LOG4.d("destroy");
        mContext.unregisterReceiver(stateReceiver);
    }

    @Override
    public boolean isEnabled() {
        return getHardwareState().ready();
    }

    @Override
    public NetworkType getNetworkType() {
        return NetworkType.BTLE;
    }

    /**
     * Queries BTLEChecker on every call without caching; both not-supported statuses collapse into
     * HARDWARE_NOT_SUPPORTED.
     */
    @Override
    public HardwareConnectorState getHardwareState() {
        BTLEStatus btleStatus = BTLEChecker.checkStatus(mContext);
        switch (btleStatus) {
            case BTLE_ENABLED:
                return HardwareConnectorState.HARDWARE_READY;
            case BTLE_NOT_ENABLED:
                return HardwareConnectorState.HARDWARE_NOT_ENABLED;
            case BTLE_NOT_SUPPORTED:
            case BT_NOT_SUPPORTED:
                return HardwareConnectorState.HARDWARE_NOT_SUPPORTED;
            default:
                throw new AssertionError("Unexpected enum constant " + btleStatus);
        }
    }

    /**
     * Looks the adapter up through BluetoothManager on each call instead of keeping it in a field.
     */
    private BluetoothAdapter getBluetoothAdapter() {
        final BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        return bluetoothManager.getAdapter();
    }

    @Override
    public boolean isDiscovering() {
        synchronized (discoveryState) {
            return discoveryState.resultDispatcher != null;
        }
    }

    @Override
    public Set<ConnectionParams> getDiscoveredConnectionParams() {
        // Returns a new set so callers can iterate it while scan callbacks change
        // discoveredParams; the HashSet copy is shallow, so the params objects inside are shared.
        synchronized (discoveryState) {
            return new HashSet<ConnectionParams>(discoveryState.discoveredParams);
        }
    }

	/**
	 * Passes false to interupt on each connection whose device is a BTLEDevice and skips the rest;
	 * stateReceiver calls this when Bluetooth starts turning off.
	 */
	public void interuptAll() {
		for (final SensorConnection connection : mConnectionManager.getSensorConnections()) {
			final GenericDevice dc = connection.getDevice();
			if (dc instanceof BTLEDevice) {
				((BTLEDevice) dc).interupt(false);
			}
		}
	}

}
