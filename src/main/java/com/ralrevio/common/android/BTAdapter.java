/*
 * Wraps the platform BluetoothAdapter. Each call catches any Exception, prints its stack trace and
 * returns a fallback instead of propagating it: false for boolean operations, null for objects, an
 * empty set for bonded devices and STATE_OFF for the state. The constructor is private, so
 * instances come only from getDefaultAdapter, which returns null when the platform reports no
 * adapter. getBtleState is layered on getState, so a failed state read surfaces as whatever
 * BtleState STATE_OFF maps to. startLeScan and stopLeScan work as a pair and take the same
 * callback object.
 */
package com.ralrevio.common.android;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.os.Build.VERSION_CODES;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.annotation.RequiresPermission;

import com.ralrevio.common.intents.BluetoothIntentListener;

import java.util.HashSet;
import java.util.Set;

/**
 * Simple wrapper class that adds a safety net to all the BluetoothAdapter calls.
 */
public class BTAdapter {

    /**
     * Set once by the private constructor. getDefaultAdapter has already checked it for null.
     */
    @NonNull
    private final BluetoothAdapter mBluetoothAdapter;

    private BTAdapter(@NonNull BluetoothAdapter bluetoothAdapter) {
        this.mBluetoothAdapter = bluetoothAdapter;
    }

    @RequiresPermission(anyOf = {Manifest.permission.BLUETOOTH_ADMIN})
    public boolean disable() {
        try {
            // The returned false covers both a request the platform refused and a call that threw.
            return mBluetoothAdapter.disable();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @RequiresPermission(anyOf = {Manifest.permission.BLUETOOTH_ADMIN})
    public boolean enable() {
        try {
            return mBluetoothAdapter.enable();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @SuppressLint("InlinedApi")
    @RequiresApi(api = VERSION_CODES.LOLLIPOP)
    @Nullable
    public BluetoothLeAdvertiser getBluetoothLeAdvertiser() {
        // Null here covers both a null from the platform and a thrown exception.
        try {
            return mBluetoothAdapter.getBluetoothLeAdvertiser();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    @RequiresApi(api = VERSION_CODES.LOLLIPOP)
    @Nullable
    public BluetoothLeScanner getBluetoothLeScanner() {
        try {
            return mBluetoothAdapter.getBluetoothLeScanner();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @SuppressLint("MissingPermission")
    @NonNull
    public Set<BluetoothDevice> getBondedDevices() {
        try {
            // Callers get a non-null set in every case: the platform set when present, otherwise a
            // new empty HashSet, including after an exception.
            Set<BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices();
            if (bondedDevices != null)
                return bondedDevices;

            return new HashSet<>();
        } catch (Exception e) {
            e.printStackTrace();
            return new HashSet<>();
        }
    }

    @NonNull
    public BluetoothIntentListener.BtleState getBtleState() {
        final int stateCode = getState();
        // A null from fromCode maps to UNKNOWN, so this method never returns null.
        BluetoothIntentListener.BtleState btleState = BluetoothIntentListener.BtleState.fromCode(stateCode);
        return (btleState != null) ? btleState : BluetoothIntentListener.BtleState.UNKNOWN;
    }

    @Nullable
    public String getName() {
        try {
            return mBluetoothAdapter.getName();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Nullable
    public BluetoothDevice getRemoteDevice(@NonNull String btAddressStr) {
        try {
            // Exceptions, such as for an address string the platform rejects, are swallowed and
            // give null.
            return mBluetoothAdapter.getRemoteDevice(btAddressStr);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public int getState() {
        try {
            return mBluetoothAdapter.getState();
        } catch (Exception e) {
            e.printStackTrace();
            // STATE_OFF is the fallback, so a failed read looks the same as Bluetooth being off.
            return BluetoothAdapter.STATE_OFF;
        }
    }

    public boolean isEnabled() {
        try {
            return mBluetoothAdapter.isEnabled();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @RequiresPermission(anyOf = {Manifest.permission.BLUETOOTH_ADMIN})
    public boolean setName(@NonNull String name) {
        try {
            return mBluetoothAdapter.setName(name);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @SuppressWarnings("deprecation")
    @Deprecated
    @RequiresPermission(anyOf = {Manifest.permission.BLUETOOTH_ADMIN})
    public boolean startLeScan(@NonNull LeScanCallback leScanCallback) {
        try {
            // Uses the deprecated platform scan API. A scan started here is stopped by passing the
            // same callback object to stopLeScan.
            return mBluetoothAdapter.startLeScan(leScanCallback);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @SuppressWarnings("deprecation")
    @Deprecated
    @RequiresPermission(anyOf = {Manifest.permission.BLUETOOTH_ADMIN})
    public void stopLeScan(@NonNull LeScanCallback leScanCallback) {
        try {
            mBluetoothAdapter.stopLeScan(leScanCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Nullable
    public static BTAdapter getDefaultAdapter() {
        // The platform gives null on hardware without Bluetooth. That null is passed through
        // rather than wrapped.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null)
            return null;
        
        return new BTAdapter(bluetoothAdapter);
    }
    
}
