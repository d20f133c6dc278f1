/*
 * Restarts the Bluetooth adapter by switching it off and then back on, with a configurable pause
 * in between. toggleOffOn disables the adapter and registers a receiver for adapter state
 * broadcasts. When STATE_OFF arrives, the receiver posts a delayed task that re-enables the
 * adapter; when STATE_ON arrives, it clears the toggling flag and unregisters itself. The toggling
 * flag is guarded by a lock on toggleState and rejects a second toggle while one is in progress.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.ralrevio.common.log.Logger;

public class BTLEToggler {
    
    /**
     * Holds the in-progress flag. It is set to true only after disable() succeeds and reset only
     * by a STATE_ON broadcast, so every later toggle returns false until the adapter reports
     * STATE_ON again.
     */
    private class ToggleState {
        
        boolean toggling = false;
        
    }
    
    private final Logger log;

    private final ToggleState toggleState = new ToggleState();
    
    private Context context;
    
    private final int toggleDelayMs;
    
    /**
     * Created with the no-argument Handler constructor, so it posts to the Looper of the thread
     * that constructs this object, and that thread must have a Looper.
     */
    private final Handler handler = new Handler();
    
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        log.i("onReceive STATE_OFF");

                        // The re-enable runs toggleDelayMs after STATE_OFF; with 2000, for
                        // example, it runs two seconds after the adapter reports off. If the
                        // adapter is already on by then, nothing is enabled and only an error is
                        // logged.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                final BluetoothManager btManger = (BluetoothManager) BTLEToggler.this.context.getSystemService(Context.BLUETOOTH_SERVICE);
                                final BluetoothAdapter btAdapter = btManger.getAdapter();
                                
                                if (!btAdapter.isEnabled()) {
                                    if (btAdapter.enable()) {
                                        log.i("enabling bluetooth");
                                    } else {
                                        log.e("btAdapter.enable() return false");
                                    }
                                } else {
                                    log.e("Unexpected state after STATE_OFF delay");
                                }
                            }
                        }, toggleDelayMs);
                        break;
                        
                    case BluetoothAdapter.STATE_ON:
                        log.i("onReceive STATE_ON");
                        // The flag is cleared before unregistering, so a new toggle may start once
                        // the adapter is back on.
                        synchronized (toggleState) {
                            toggleState.toggling = false;
                        }
                        unregisterStateReceiver();
                        break;
                        
                    case BluetoothAdapter.STATE_TURNING_ON:
                        log.i("onReceive STATE_TURNING_ON");
                        break;
                        
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        log.i("onReceive STATE_TURNING_OFF");
                        break;
                        
                    default:
                        log.e("onReceive UNKNWON_STATE", state);
                }
            }
        }
    };
    
    public BTLEToggler(Context context, int toggleDelayMs) {
        this(context, toggleDelayMs, "BTLEToggler");
    }
    
    /**
     * toggleDelayMs is the pause between the off and on steps, and tag names the log output.
     */
    public BTLEToggler(Context context, int toggleDelayMs, String tag) {
        this.context = context;
        this.toggleDelayMs = toggleDelayMs;
        this.log = new Logger(tag);
    }

    private void registerStateReceiver() {
        IntentFilter stateIntentFilter = new IntentFilter();
        stateIntentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(stateReceiver, stateIntentFilter);            
    }
    
    private void unregisterStateReceiver() {
        try {
            context.unregisterReceiver(stateReceiver);
        } catch (IllegalArgumentException e) {
            // receiver was not registered
        }
    }
    

    /**
     * Toggle the enabled state of the Bluetooth adapter after the given delay.
     */
    public void toggleOffOn(int delayMs) {
        log.i("toggle delay", delayMs);

        // This only schedules the toggle on the handler and drops its boolean result. The busy and
        // adapter-off checks therefore happen when the task runs, not when this method is called.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                toggleOffOn();
            }
        }, delayMs);
    }
    
    /**
     * Toggle the enabled state of the Bluetooth adapter.
     */
    public boolean toggleOffOn() {
        log.i("toggle");
        synchronized (toggleState) {
            if (toggleState.toggling) {
                log.e("toggle called whilst already toggling");
                return false;
            }
            
            final BluetoothManager btManger = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            
            final BluetoothAdapter btAdapter = btManger.getAdapter();
            
            // A toggle only starts from an enabled adapter, because the receiver depends on seeing
            // STATE_OFF followed by STATE_ON.
            if (!btAdapter.isEnabled()) {
                log.e("toggle called whilst BT is off");
                return false;
            }
            
            // The receiver is registered before disable() so the STATE_OFF broadcast cannot be
            // missed. If disable() fails, the receiver is unregistered again and toggling stays
            // false.
            registerStateReceiver();
                
            if (btAdapter.disable()) {
                log.i("toggle disabling bluetooth");
                toggleState.toggling = true;
                return true;
            } else {
                log.e("toggle btAdapter.disable() returned false");
                unregisterStateReceiver();
                return false;
            }
        }
    }
    
}
