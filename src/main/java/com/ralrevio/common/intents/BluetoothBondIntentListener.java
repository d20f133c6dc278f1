/*
 * Receives bond-state-change and pairing-request broadcasts and passes their device and int extras
 * to two abstract callbacks. populateFilter registers both actions, and onReceive chooses a
 * callback based on the action. Both methods are final and do nothing but log an error below
 * KitKat, so subclasses control behaviour only through the callbacks.
 */
package com.ralrevio.common.intents;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;

/**
 * A basic IntentListener that listens to all the Bluetooth Bonding Intents.
 */
public abstract class BluetoothBondIntentListener extends GlobalIntentListener {
    private static final Logger logger = new Logger("BluetoothBondIntentListener");

    protected abstract void onBondStateChanged(BluetoothDevice device, int prevBondState, int bondState);

    protected abstract void onPairingRequest(BluetoothDevice device, int pairingKey,
                                             int pairingVariant);

    @Override
    protected final void onReceive(@NonNull String action, @NonNull Intent intent) {

        // This is the same SDK gate as populateFilter: below KitKat the intent is logged and
        // dropped, and neither callback runs.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            logger.e("onReceive invalid SDK version", Build.VERSION.SDK_INT);
        } else {
            // The device is read before the action is checked and may be null if the extra is
            // missing.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                // A missing extra shows up as -1, and that value reaches the callback unchanged.
                int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                int prevBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);
                onBondStateChanged(device, prevBondState, bondState);
            } else if (action.equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
                // Both pairing extras also default to -1 when absent.
                int pairingKey = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_KEY, -1);
                int pairingVariant = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, -1);
                onPairingRequest(device, pairingKey, pairingVariant);
            }
        }
    }

    @Override
    protected final void populateFilter(@NonNull IntentFilter filter) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            logger.e("populateFilter invalid SDK version", Build.VERSION.SDK_INT);
        } else {
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        }
    }
}
