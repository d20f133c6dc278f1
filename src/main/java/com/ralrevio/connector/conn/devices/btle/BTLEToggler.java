/*
 * Turns Bluetooth off and back on as one guarded operation. toggleOffOn checks that no toggle is
 * running and that the adapter is on, registers a receiver for adapter state broadcasts, and asks
 * the adapter to disable. The receiver re-enables the adapter a set delay after STATE_OFF arrives.
 * On STATE_ON it clears the in-progress flag and unregisters itself. The flag sits in a lock
 * object shared by the calling thread and the receiver.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;

import com.ralrevio.common.android.BTAdapter;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Handler;

public class BTLEToggler {

    /**
     * Holds the in-progress flag. Read and write it only while synchronized on mustLock, because
     * both toggleOffOn callers and the broadcast receiver touch it.
     */
    private class MustLock {

        boolean isToggling;

    }

    @NonNull
    private final MustLock mustLock = new MustLock();

    @NonNull
    private final Logger L;

    @NonNull
    private final Handler mHandler = Handler.main("BTLEToggler");

    @NonNull
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            assert action != null;

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra yields ERROR, which falls to the default branch and is only
                // logged.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        L.i("onReceive STATE_OFF");
                        // Re-enables after mToggleDelayMs on the main handler. The adapter is
                        // checked again when the task runs, since its state may change during the
                        // wait.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                BTAdapter btAdapter = BTAdapter.getDefaultAdapter();
                                if (! btAdapter.isEnabled()) {
                                    boolean ok = btAdapter.enable();
                                    if (ok)
                                        L.i("enabling bluetooth");
                                    else
                                        L.e("btAdapter.enable() return false");
                                } else
                                    L.e("Unexpected state after STATE_OFF delay");
                            }
                        }, mToggleDelayMs);
                        break;

                    case BluetoothAdapter.STATE_TURNING_ON:
                        L.i("onReceive STATE_TURNING_ON");
                        break;

                    case BluetoothAdapter.STATE_ON:
                        L.i("onReceive STATE_ON");
                        // Ends the cycle: clearing the flag lets the next toggleOffOn through, and
                        // the receiver then stops listening.
                        synchronized (mustLock) {
                            mustLock.isToggling = false;
                        }
                        unregister();
                        break;

                    case BluetoothAdapter.STATE_TURNING_OFF:
                        L.i("onReceive STATE_TURNING_OFF");
                        break;

                    default:
                        L.e("onReceive UNKNWON_STATE", state);
                }
            }
        }
    };

    @NonNull
    private Context mContext;

    /**
     * Milliseconds between the STATE_OFF broadcast and the call to enable the adapter.
     */
    private final int mToggleDelayMs;


    public BTLEToggler(@NonNull Context context, int toggleDelayMs) {
        this(context, toggleDelayMs, "BTLEToggler");
    }

    public BTLEToggler(@NonNull Context context, int toggleDelayMs, @NonNull String logTag) {
        mContext = context;
        mToggleDelayMs = toggleDelayMs;
        L = new Logger(logTag);
    }

    private void register() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        mContext.registerReceiver(mReceiver, filter);
    }

    private void unregister() {
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException.
            // Swallowing it lets both the failure path and STATE_ON call this without tracking
            // registration.
            mContext.unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            // Receiver was not registered
        }
    }

    /**
     * Runs toggleOffOn on the main handler after offDelayMs. Its boolean result is dropped, so a
     * rejected toggle shows only in the log.
     */
    public void toggleOffOn(int offDelayMs) {
        L.i("toggle delay", offDelayMs);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                toggleOffOn();
            }
        }, offDelayMs);
    }

    /**
     * Returns true only when the disable request was accepted. It returns false if a toggle is
     * already running, Bluetooth is off, or disable fails.
     */
    public boolean toggleOffOn() {
        L.i("toggle");

        synchronized (mustLock) {
            if (mustLock.isToggling) {
                L.e("toggle called whilst already toggling");
                return false;
            }

            final BTAdapter btAdapter = BTAdapter.getDefaultAdapter();

            if (!btAdapter.isEnabled()) {
                L.e("toggle called whilst BT is off");
                return false;
            }

            // Registers before disabling so the STATE_OFF broadcast cannot arrive while nothing is
            // listening.
            register();

            boolean ok = btAdapter.disable();
            if (ok) {
                L.i("toggle disabling bluetooth");
                mustLock.isToggling = true;
                return true;
            } else {
                L.e("toggle btAdapter.disable() returned false");
                // The flag stays false and the receiver is removed, so a later call can retry.
                unregister();
                return false;
            }
        }
    }
}
