package com.ralrevio.connector.conn.devices.btle;

import android.bluetooth.BluetoothGatt;

import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionError;

class GattStatusMapper {

    /**
     * Generates a SensorConnectionError from a Bluetooth Gatt status.
     * This method always returns a non-Null error even if the status indicates success.
     * 
     * @hide
     *
     * @param bluetoothStatus Bluetooth GATT status code
     * @return Hardware Connector SensorConnectionError object
     */
    static SensorConnectionError errorForGattStatus(int bluetoothStatus) {
        final SensorConnectionError connError;
        
        // Every status not listed, including success, maps to the unknown error, so the result is
        // never null.
        switch (bluetoothStatus) {
        case 141:
            connError = SensorConnectionError.BTLE_CONNECT_GATT_ENCRYPTED_NO_MITM;
            break;
            
        case BluetoothGatt.GATT_FAILURE:
            connError = SensorConnectionError.BTLE_CONNECT_GATT_FAILURE;
            break;
            
        default:
            connError = SensorConnectionError.BTLE_CONNECT_GATT_UNKNOWN_ERROR;
            break;
        }
        
        return connError;
    }
}
