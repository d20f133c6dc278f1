/*
 * Reports the Bluetooth Low Energy state of the device as a BTLEStatus and turns the adapter on or
 * off. checkStatus reads the default adapter and the BLE system feature, while enable and disable
 * reach the adapter through the BluetoothManager service.
 */
package com.ralrevio.connector.util.btle;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

public class BTLEChecker {
    
    public enum BTLEStatus {
        BTLE_ENABLED,
        BTLE_NOT_ENABLED,
        BTLE_NOT_SUPPORTED,
        BT_NOT_SUPPORTED;
        
        public boolean isEnabled() {
            return this == BTLE_ENABLED;
        }
        
        public boolean isSupported() {
            // Supported means the hardware has BLE, whether or not the adapter is on.
            return this == BTLE_ENABLED || this == BTLE_NOT_ENABLED;
        }
        
        public boolean isNotEnabled() {
            return this == BTLE_NOT_ENABLED;
        }
    }
    
    public static BTLEStatus checkStatus(Context ctx) {
        
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            
            // Checks run in order: no adapter at all gives BT_NOT_SUPPORTED, an adapter without
            // the BLE feature gives BTLE_NOT_SUPPORTED, and only then does the on/off state choose
            // between the two BLE states.
            if (adapter != null) {
                
                if (ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                    if (adapter.isEnabled())
                        return BTLEStatus.BTLE_ENABLED;
                    else
                        return BTLEStatus.BTLE_NOT_ENABLED;
                } else {
                    return BTLEStatus.BTLE_NOT_SUPPORTED;
                }
            } else {
                return BTLEStatus.BT_NOT_SUPPORTED;
            }
            
        } catch (Exception e) {
            // A failure during any check is reported as BLE not supported, not as Bluetooth
            // missing.
            return BTLEStatus.BTLE_NOT_SUPPORTED;
        }
        
    }
    
    public static boolean enable(Context context) {
        try {
            BluetoothManager btManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter btAdapter = btManager.getAdapter();
            // Returns the adapter's own result; a null manager or adapter, or any other exception,
            // is caught, printed and turned into false.
            return btAdapter.enable();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    
    public static boolean disable(Context context) {
        try {
            BluetoothManager btManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter btAdapter = btManager.getAdapter();
            return btAdapter.disable();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    
}
