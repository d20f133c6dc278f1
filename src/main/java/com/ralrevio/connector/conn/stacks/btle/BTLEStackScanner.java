/*
 * Discovers Bluetooth Low Energy sensors and reports each match to a Parent, using one of three
 * scanner implementations chosen by the running platform level. create picks the implementation,
 * and callers then pair startDiscovery with stopDiscovery. Each implementation keeps one callback
 * object for its whole lifetime, so the stop call names the same scan that the start call
 * registered. Each advertisement gets a sensor type from the raw scan record, from its service
 * UUIDs, or as a fallback from the device name through onScanResultNameOnly. Results go to the
 * Parent directly from the platform scan callbacks, with no thread hop made here.
 */
package com.ralrevio.connector.conn.stacks.btle;

import android.Manifest;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.ParcelUuid;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.android.BTAdapter;
import com.ralrevio.common.android.PermissionChecker;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.btle.BTLEStrings;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult.DiscoveryResultCode;
import com.ralrevio.connector.util.btle.BTLEChecker;

import java.util.ArrayList;
import java.util.List;

/**
 * BTLE discovery.
 */
public abstract class BTLEStackScanner {

    /**
     * Receives the discovery results and supplies the Context that the newest implementation needs
     * for its permission and location checks.
     */
    public interface Parent {

        @NonNull
        Context getContext();

        /**
         * Called once per accepted advertisement, so the same device can be reported many times
         * during one scan. advData is null at least when no raw record bytes were available or
         * when the match came only from the device name.
         */
        void onDiscoveryResult(@NonNull String name, @NonNull BluetoothDevice device, int rssi, @NonNull SensorType sensorType,
                @Nullable BTLEAdvData advData);

    }

    /**
     * Implementation for platforms below API 21, using the adapter-level LE scan with a callback
     * that receives the raw record.
     */
    private static class Sdk18 extends BTLEStackScanner {

        @NonNull
        private static final Logger L = new Logger("BTLEStackScanner.Sdk18");

        /**
         * Held in a field so that stopLeScan receives the same instance startLeScan registered,
         * since the platform matches a scan by its callback object.
         */
        @NonNull
        private final LeScanCallback mLeScanCallback = new LeScanCallback() {

            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                assert device != null;
                assert scanRecord != null;

                // Here the sensor type comes only from the raw record bytes. Advertisements it
                // does not recognise are dropped silently, with no name-based fallback as in the
                // newer implementations.
                final SensorType sensorType = BTLEScanRecord.getSensorTypeFromScanRecord(scanRecord);

                if (sensorType != null) {
                    final BTLEAdvData advData = BTLEScanRecord.getAdvDataFromScanRecord(sensorType, scanRecord);
                    final String name = device.getName();
                    // A device without a name is logged and skipped, because the Parent requires a
                    // non-null name.
                    if (name != null) {
                        L.v("onLeScan", name, rssi);
                        getParent().onDiscoveryResult(name, device, rssi, sensorType, advData);
                    } else {
                        L.e("onLeScan no name");
                    }
                }
            }
        };

        private Sdk18(@NonNull Parent parent) {
            super(parent);
        }

        /**
         * Returns HARDWARE_NOT_ENABLED both when there is no adapter and when it is switched off.
         * Otherwise the result follows the boolean returned by startLeScan.
         */
        @Override
        @NonNull
        public DiscoveryResultCode startDiscovery() {
            final BTAdapter adapter = BTAdapter.getDefaultAdapter();
            if (adapter == null) {
                L.e("startDiscovery no adapter");
                return DiscoveryResultCode.HARDWARE_NOT_ENABLED;
            }
            if (!adapter.isEnabled()) {
                L.w("startDiscovery not enabled");
                return DiscoveryResultCode.HARDWARE_NOT_ENABLED;
            }

            if (adapter.startLeScan(mLeScanCallback)) {
                L.i("startDiscovery startLeScan OK");
                return DiscoveryResultCode.SUCCESS;
            } else {
                L.e("startDiscovery startLeScan FAILED");
                return DiscoveryResultCode.FAILED;
            }
        }

        /**
         * Returns nothing, so a missing adapter is only logged. Stopping a scan that was never
         * started is passed straight to the adapter.
         */
        @Override
        public void stopDiscovery() {
            final BTAdapter adapter = BTAdapter.getDefaultAdapter();
            if (adapter == null) {
                L.e("stopDiscovery no adapter");
                return;
            }

            L.i("stopDiscovery");
            adapter.stopLeScan(mLeScanCallback);
        }

    }

    /**
     * Implementation for API 21 and 22, using BluetoothLeScanner with an empty filter list, so all
     * matching happens in the callback and not in the platform.
     */
    private static class Sdk21 extends BTLEStackScanner {

        @NonNull
        private static final Logger L = new Logger("BTLEStackScanner.Sdk21");

        @NonNull
        private final ScanCallback mScanCallback;

        /**
         * Throws AssertionError if built below API 21. create never does that, but the guard keeps
         * the API 21 classes from being touched on older platforms.
         */
        private Sdk21(@NonNull Parent parent) {
            super(parent);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) // min req API21
                throw new AssertionError("SDK=" + Build.VERSION.SDK_INT);
            // The callback is built here, after the level check, because ScanCallback only exists
            // from API 21.
            mScanCallback = new ScanCallback() {

                @Override
                public void onScanFailed(int errorCode) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) // min req API21
                        return;
                    // An already-started error is handled by stopping and then restarting with
                    // this same callback, and the restart's result code is discarded. Any other
                    // error code is only logged.
                    if (errorCode == SCAN_FAILED_ALREADY_STARTED) {
                        L.i("onScanFailed", BTLEStrings.scanCallbackErrorCode(errorCode), "restarting");
                        stopDiscovery();
                        startDiscovery(); // recover by restarting the scan
                    } else {
                        L.e("onScanFailed", BTLEStrings.scanCallbackErrorCode(errorCode));
                    }
                }

                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) // min req API21
                        throw new AssertionError("SDK=" + Build.VERSION.SDK_INT);
                    if (result == null) {
                        L.e("onScanResult result null");
                        return;
                    }

                    final ScanRecord scanRecord = result.getScanRecord();
                    if (scanRecord == null) {
                        L.e("onScanResult scanRecord null", result);
                        return;
                    }

                    final String name = scanRecord.getDeviceName();
                    if (name == null) {
                        L.e("onScanResult Name null", result);
                        return;
                    }

                    final BluetoothDevice device = result.getDevice();
                    if (device == null) {
                        L.e("onScanResult Device null", result);
                        return;
                    }

                    final int rssi = result.getRssi();

                    // With no service UUIDs, or UUIDs that map to no sensor type, the device name
                    // alone decides through onScanResultNameOnly. These paths return before the
                    // callbackType switch, so they report whatever the callback type is.
                    final List<ParcelUuid> uuids = scanRecord.getServiceUuids();
                    if (uuids == null) {
                        L.v("onScanResult ServiceUuids null", result);
                        onScanResultNameOnly(getParent(), device, name, rssi);
                        return;
                    }

                    final SensorType sensorType = BTLEScanRecord.getSensorTypeFromServiceUuids(uuids);
                    if (sensorType == null) {
                        onScanResultNameOnly(getParent(), device, name, rssi);
                        return;
                    }

                    // The raw bytes are optional: a null array still lets the match through, only
                    // without advData.
                    final byte[] scanRecordBytes = scanRecord.getBytes();
                    final BTLEAdvData advData;

                    if (scanRecordBytes == null) {
                        advData = null;
                    } else {
                        advData = BTLEScanRecord.getAdvDataFromScanRecord(sensorType, scanRecordBytes);
                    }

                    // Only CALLBACK_TYPE_ALL_MATCHES is forwarded, which is the type delivered
                    // under the settings built in startDiscovery, where only the scan mode is
                    // changed. Any other type is logged and dropped.
                    switch (callbackType) {
                        case ScanSettings.CALLBACK_TYPE_ALL_MATCHES:
                            L.v("onScanResult ALL_MATCHES", name, rssi);
                            getParent().onDiscoveryResult(name, device, rssi, sensorType, advData);
                            break;
                        default:
                            L.e("onScanResult unexpected callbackType", callbackType);
                            break;
                    }
                }
            };
        }

        /**
         * Adapter presence and enabled state are checked first and give HARDWARE_NOT_ENABLED
         * before any scanner is requested. A missing scanner or any exception from startScan gives
         * FAILED.
         */
        @Override
        @NonNull
        public DiscoveryResultCode startDiscovery() {
            L.i("startDiscovery");
            final BTAdapter adapter = BTAdapter.getDefaultAdapter();
            if (adapter == null) {
                L.e("startDiscovery no adapter");
                return DiscoveryResultCode.HARDWARE_NOT_ENABLED;
            }
            if (!adapter.isEnabled()) {
                L.w("startDiscovery not enabled");
                return DiscoveryResultCode.HARDWARE_NOT_ENABLED;
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) // min req API21
                throw new AssertionError("SDK=" + Build.VERSION.SDK_INT);
            final ScanSettings.Builder b = new ScanSettings.Builder();

            b.setScanMode(ScanSettings.SCAN_MODE_BALANCED);

            final ScanSettings scanSettings = b.build();

            // An empty filter list makes the platform deliver every advertisement, leaving all
            // matching to onScanResult.
            final List<ScanFilter> scanFilters = new ArrayList<ScanFilter>();

            // getBluetoothLeScanner can return null, so the result is checked before startScan is
            // called.
            final BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (scanner == null) {
                L.e("startDiscovery no scanner");
                return DiscoveryResultCode.FAILED;
            }
            try {
                scanner.startScan(scanFilters, scanSettings, mScanCallback);
                return DiscoveryResultCode.SUCCESS;
            } catch (Exception e) {
                L.e("startDiscovery Exception", e);
                e.printStackTrace();
                return DiscoveryResultCode.FAILED;
            }
        }

        /**
         * Repeats startDiscovery's lookups but only logs on failure. stopScan gets the same
         * callback instance that startScan registered, and any exception it throws is logged and
         * swallowed.
         */
        @Override
        public void stopDiscovery() {
            final BTAdapter adapter = BTAdapter.getDefaultAdapter();
            if (adapter == null) {
                L.e("stopDiscovery no adapter");
                return;
            }
            L.i("stopDiscovery");
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) // min req API21
                throw new AssertionError("SDK=" + Build.VERSION.SDK_INT);
            final BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (scanner == null) {
                L.e("stopDiscovery no scanner");
                return;
            }
            try {
                scanner.stopScan(mScanCallback);
            } catch (Exception e) {
                L.e("stopDiscovery Exception", e);
                e.printStackTrace();
            }
        }

    }

    /**
     * Implementation for API 23 and above. It follows the API 21 flow, adds permission and
     * location checks before scanning, and skips nameless advertisements quietly.
     */
    private static class Sdk23 extends BTLEStackScanner {

        @NonNull
        private static final Logger L = new Logger("BTLEStackScanner.Sdk23");

        @NonNull
        private final ScanCallback mScanCallback;

        /**
         * Throws AssertionError if built below API 23, limiting this class to the platforms create
         * selects it for.
         */
        private Sdk23(@NonNull Parent parent) {
            super(parent);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                throw new AssertionError("SDK=" + Build.VERSION.SDK_INT);
            mScanCallback = new ScanCallback() {

                @Override
                public void onScanFailed(int errorCode) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                        return;
                    if (errorCode == SCAN_FAILED_ALREADY_STARTED) {
                        L.i("onScanFailed", BTLEStrings.scanCallbackErrorCode(errorCode), "restarting");
                        stopDiscovery();
                        startDiscovery(); // recover by restarting the scan
                    } else {
                        L.e("onScanFailed", BTLEStrings.scanCallbackErrorCode(errorCode));
                    }
                }

                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                        throw new AssertionError("SDK=" + Build.VERSION.SDK_INT);

                    if (result == null) {
                        L.e("onScanResult result null");
                        return;
                    }

                    final ScanRecord scanRecord = result.getScanRecord();
                    if (scanRecord == null) {
                        L.e("onScanResult scanRecord null", result);
                        return;
                    }

                    final String name = scanRecord.getDeviceName();
                    if (name == null) {
                        return; // This can legimately happen, just ignore it, no name means no products
                    }

                    final BluetoothDevice device = result.getDevice();
                    if (device == null) {
                        L.e("onScanResult Device null", result);
                        return;
                    }

                    final int rssi = result.getRssi();

                    final List<ParcelUuid> uuids = scanRecord.getServiceUuids();
                    if (uuids == null) {
                        L.v("onScanResult ServiceUuids null", result);
                        onScanResultNameOnly(getParent(), device, name, rssi);
                        return;
                    }

                    final SensorType sensorType = BTLEScanRecord.getSensorTypeFromServiceUuids(uuids);
                    if (sensorType == null) {
                        onScanResultNameOnly(getParent(), device, name, rssi);
                        return;
                    }

                    final BTLEAdvData advData;
                    final byte[] scanRecordBytes = scanRecord.getBytes();

                    if (scanRecordBytes == null) {
                        advData = null;
                    } else {
                        advData = BTLEScanRecord.getAdvDataFromScanRecord(sensorType, scanRecordBytes);
                    }
                    switch (callbackType) {
                        case ScanSettings.CALLBACK_TYPE_ALL_MATCHES:
                            L.v("onScanResult ALL_MATCHES", name, rssi);
                            getParent().onDiscoveryResult(name, device, rssi, sensorType, advData);
                            break;
                        default:
                            L.e("onScanResult unexpected callbackType", callbackType);
                            break;
                    }
                }
            };
        }

        @Override
        @NonNull
        public DiscoveryResultCode startDiscovery() {
            L.i("startDiscovery");
            final BTAdapter adapter = BTAdapter.getDefaultAdapter();
            if (adapter == null) {
                L.e("startDiscovery no adapter");
                return DiscoveryResultCode.HARDWARE_NOT_ENABLED;
            }
            if (!adapter.isEnabled()) {
                L.w("startDiscovery not enabled");
                return DiscoveryResultCode.HARDWARE_NOT_ENABLED;
            }

            // The location checks come after the adapter checks, so a switched-off adapter reports
            // HARDWARE_NOT_ENABLED even when permissions are also missing.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                throw new AssertionError("SDK=" + Build.VERSION.SDK_INT);
            final Context context = getParent().getContext();

            // Either location permission is enough. Lacking both returns INSUFFICIENT_PERMISSIONS
            // without touching the scanner.
            if (!PermissionChecker.hasAny(context,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION)) {
                L.e("startDiscovery insufficient permissions");
                return DiscoveryResultCode.INSUFFICIENT_PERMISSIONS;
            }

            // Returns LOCATION_SERVICES_DISABLED when BTLEChecker rejects the location setting,
            // again before any scan is attempted.
            if (!BTLEChecker.isLocationServiceForBtleOk(context)) {
                L.e("startDiscovery location services disabled");
                return DiscoveryResultCode.LOCATION_SERVICES_DISABLED;
            }

            final ScanSettings.Builder b = new ScanSettings.Builder();

            b.setScanMode(ScanSettings.SCAN_MODE_BALANCED);

            final ScanSettings scanSettings = b.build();

            final List<ScanFilter> scanFilters = new ArrayList<>();

            final BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (scanner == null) {
                L.e("startDiscovery no scanner");
                return DiscoveryResultCode.FAILED;
            }
            try {
                scanner.startScan(scanFilters, scanSettings, mScanCallback);
                return DiscoveryResultCode.SUCCESS;
            } catch (Exception e) {
                L.e("startDiscovery Exception", e);
                e.printStackTrace();
                return DiscoveryResultCode.FAILED;
            }
        }

        /**
         * Same shape as the API 21 stop: a missing adapter or scanner is only logged, and any
         * exception from stopScan is logged and swallowed.
         */
        @Override
        public void stopDiscovery() {
            final BTAdapter adapter = BTAdapter.getDefaultAdapter();
            if (adapter == null) {
                L.e("stopDiscovery no adapter");
                return;
            }
            L.i("stopDiscovery");
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                throw new AssertionError("SDK=" + Build.VERSION.SDK_INT);
            final BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (scanner == null) {
                L.e("stopDiscovery no scanner");
                return;
            }
            try {
                scanner.stopScan(mScanCallback);
            } catch (Exception e) {
                L.e("stopDiscovery Exception", e);
                e.printStackTrace();
            }
        }

    }

    /**
     * Set once at construction and shared by every callback, which reads it through getParent.
     */
    @NonNull
    private final Parent parent;

    /**
     * Private, so only the nested implementations can extend this class, and create is the only
     * way to get an instance.
     */
    private BTLEStackScanner(@NonNull Parent parent) {
        this.parent = parent;
    }

    @NonNull
    protected Parent getParent() {
        return parent;
    }

    @NonNull
    public abstract DiscoveryResultCode startDiscovery();

    public abstract void stopDiscovery();

    /**
     * Picks by SDK_INT, newest first. For example, level 22 fails the M test and passes the
     * LOLLIPOP test, giving Sdk21, while level 19 falls through to Sdk18.
     */
    @NonNull
    public static BTLEStackScanner create(@NonNull Parent parent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return new Sdk23(parent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new Sdk21(parent);
        } else {
            return new Sdk18(parent);
        }
    }

    /**
     * Fallback when an advertisement yields no sensor type. The name is mapped to a ProductType
     * and then to its SensorType, and the device is reported only if both steps succeed, always
     * with null advData.
     */
    private static void onScanResultNameOnly(@NonNull Parent parent, @NonNull BluetoothDevice device,
            @NonNull String name, int rssi) {
        final ProductType productType = ProductType.fromName(name);
        if (productType == null) return;

        final SensorType sensorType = productType.getSensorType();
        if (sensorType == null) return;

        parent.onDiscoveryResult(name, device, rssi, sensorType, null);
    }

}
