/*
 * Reports and changes the Bluetooth Low Energy state of the device through the shared default
 * BTAdapter wrapper and the system BluetoothManager. checkStatus condenses three things into one
 * BTLEStatus: whether an adapter exists, whether the LE hardware feature is present, and whether
 * the adapter is on. checkEnableBtle uses that status to decide whether to ask the user to turn
 * Bluetooth on. The device queries combine bonded devices from the adapter with GATT-connected
 * devices from the manager, and isLocationServiceForBtleOk checks the location providers
 * separately. All methods are static, and a missing adapter or manager yields false, an empty set
 * or UNKNOWN rather than an error.
 */
package com.ralrevio.connector.util.btle;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.android.BTAdapter;
import com.ralrevio.common.intents.BluetoothIntentListener;
import com.ralrevio.common.log.Logger;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@SuppressWarnings("unused")
public class BTLEChecker {

    @NonNull
    private final static Logger L = new Logger("BTLEChecker");

    public enum BTLEStatus {
        /**
         * Device does not support Bluetooth.
         */
        BT_NOT_SUPPORTED,

        /**
         * Device supports Bluetooth Smart and it is enabled.
         */
        BTLE_ENABLED,

        /**
         * Device supports Bluetooth Smart but it is not enabled.
         */
        BTLE_NOT_ENABLED,

        /**
         * Device does not support Bluetooth Smart.
         */
        BTLE_NOT_SUPPORTED;

        public boolean isEnabled() {
            return this == BTLE_ENABLED;
        }

        public boolean isNotEnabled() {
            return this == BTLE_NOT_ENABLED;
        }

        /**
         * Note: {@link BTLEStatus#BTLE_NOT_ENABLED} is still supported
         */
        public boolean isSupported() {
            return (this == BTLE_ENABLED) || (this == BTLE_NOT_ENABLED);
        }
    }

    /**
     * Attempts to turn on BTLE. Starts an Activity to prompt for BTLE to be enabled.
     *
     * @param requestCode {@link android.app.Activity#onActivityResult(int, int, Intent)}
     */
    public static void checkEnableBtle(@NonNull Activity activity, int requestCode) {
        // The prompt appears only when an adapter exists, LE is supported and Bluetooth is off.
        // The user's answer arrives in the activity's onActivityResult under requestCode; in every
        // other state nothing happens.
        if (checkStatus(activity).isNotEnabled()) {
            final Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(enableIntent, requestCode);
        }
    }

    @NonNull
    public static BTLEStatus checkStatus(@NonNull Context context) {
        try {
            final BTAdapter bluetoothAdapter = BTAdapter.getDefaultAdapter();

            // The checks run in order. No adapter at all returns BT_NOT_SUPPORTED before the LE
            // feature is consulted, so a device lacking both reports the more basic case.
            if (bluetoothAdapter == null) {
                return BTLEStatus.BT_NOT_SUPPORTED;
            }

            @SuppressWarnings("ConstantConditions")
            final PackageManager packageManager = context.getPackageManager();
            // The assert only runs when assertions are enabled. Otherwise a null PackageManager
            // throws on the next line, and the catch reports BTLE_NOT_SUPPORTED.
            assert packageManager != null;
            if (!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                return BTLEStatus.BTLE_NOT_SUPPORTED;
            }

            if (bluetoothAdapter.isEnabled()) {
                return BTLEStatus.BTLE_ENABLED;
            }

            return BTLEStatus.BTLE_NOT_ENABLED;
        } catch (Exception e) {
            // Any exception, including one from the adapter wrapper, maps to BTLE_NOT_SUPPORTED,
            // so callers always receive a value.
            return BTLEStatus.BTLE_NOT_SUPPORTED;
        }
    }

    /**
     * Attempts to turn off Bluetooth.
     *
     * @return false if there is no adapter or the call was unsuccessful
     */
    @Deprecated
    public static boolean disable() {
        final BTAdapter bluetoothAdapter = BTAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) return false;
        return bluetoothAdapter.disable();
    }

    /**
     * Attempts to turn on Bluetooth.
     *
     * @return false if there is no adapter or the call was unsuccessful
     */
    public static boolean enable() {
        final BTAdapter bluetoothAdapter = BTAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) return false;
        return bluetoothAdapter.enable();
    }

    /**
     * @return {@link BTAdapter}
     * @deprecated Use {@link BTAdapter#getDefaultAdapter()}
     */
    @Deprecated
    @Nullable
    public static BTAdapter getBluetoothAdapter() {
        return BTAdapter.getDefaultAdapter();
    }

    /**
     * @return BluetoothManager or null if not supported
     */
    @Nullable
    public static BluetoothManager getBluetoothManager(@NonNull Context context) {
        return (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    }

    /**
     * @return bonded {@link BluetoothDevice}s
     */
    @NonNull
    public static Set<BluetoothDevice> getBondedDevices(@NonNull Context context, boolean connectedOnly) {
        final BTAdapter bluetoothAdapter = BTAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) return new HashSet<>();

        Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
        // With connectedOnly, this keeps only GATT-connected devices that are also bonded. When
        // Bluetooth is off the connected set is empty, so the result is empty too.
        if (connectedOnly) {
            Set<BluetoothDevice> bondedConnectedDevices = new HashSet<>();

            Set<BluetoothDevice> connectedDevices = getConnectedDevices(context);

            for (BluetoothDevice connectedDevice : connectedDevices) {
                if (bondedDevices.contains(connectedDevice)) {
                    bondedConnectedDevices.add(connectedDevice);
                }
            }

            return bondedConnectedDevices;
        } else {
            return bondedDevices;
        }
    }

    /**
     * Returns the device's BluetoothAdapter BtleState. {@link BTAdapter#getBtleState()}
     *
     * @return BtleState, or UNKNOWN if there is no adapter
     */
    @NonNull
    public static BluetoothIntentListener.BtleState getBtleState() {
        final BTAdapter bluetoothAdapter = BTAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            return bluetoothAdapter.getBtleState();
        }
        return BluetoothIntentListener.BtleState.UNKNOWN;
    }

    /**
     * @return connected GATT {@link BluetoothDevice}s
     */
    @NonNull
    public static Set<BluetoothDevice> getConnectedDevices(@NonNull Context context) {
        // If Bluetooth is off or there is no adapter, this returns an empty set without asking the
        // manager.
        if (isEnabled()) {

            final BluetoothManager btManager = getBluetoothManager(context);
            if (btManager == null) return new HashSet<>();

            // Only GATT connections are requested, so devices connected over other profiles are
            // not included.
            final List<BluetoothDevice> devices = btManager.getConnectedDevices(BluetoothProfile.GATT);
            if (devices == null) return new HashSet<>();

            final Set<BluetoothDevice> connectedDevices = new HashSet<>();
            // Copying the list into a set drops any duplicate entries.
            for (final BluetoothDevice device : devices) {
                connectedDevices.add(device);
            }

            return connectedDevices;
        } else {
            return new HashSet<>();
        }
    }

    public static boolean isEnabled() {
        final BTAdapter bluetoothAdapter = BTAdapter.getDefaultAdapter();
        return (bluetoothAdapter != null) && bluetoothAdapter.isEnabled();
    }

    public static boolean isLocationServiceForBtleOk(@NonNull Context context) {
        final LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            L.e("isLocationServiceForBtleOk no LocationManager");
            return false;
        }

        // Each provider is checked in its own try, so an exception from the GPS check still lets
        // the network provider decide. The result is true as soon as either provider is enabled,
        // and false if neither is or both checks fail.
        try {
            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
                return true;
        } catch (Exception e) {
            L.e("isLocationServiceForBtleOk Exception (GPS)", e);
            e.printStackTrace();
        }

        try {
            if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                return true;
            }
        } catch (Exception e) {
            L.e("isLocationServiceForBtleOk Exception (NETWORK)", e);
            e.printStackTrace();
        }

        return false;
    }
}
