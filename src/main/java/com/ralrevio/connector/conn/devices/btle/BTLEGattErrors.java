/*
 * Names GATT status codes reported by the Android stack as package-level constants and maps a
 * connection status to a SensorConnectionError. The mapping singles out only
 * GATT_ENCRYPTED_NO_MITM and BluetoothGatt.GATT_FAILURE; every other status, success included,
 * falls to the unknown-error value.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.bluetooth.BluetoothGatt;

import com.ralrevio.connector.HardwareConnectorEnums;

/**
 * GATT status codes reported by the Android BTLE stack.
 *
 */
class BTLEGattErrors {
	
	static final int GATT_AUTH_FAIL = 137;
	
	static final int GATT_PENDING = 136;

	/**
	 * 0x8A is 138, filling the gap between GATT_AUTH_FAIL and GATT_INVALID_CFG.
	 */
	static final int GATT_MORE = 0x8A;

	static final int GATT_NO_RESOURCES      = 128;
	static final int GATT_INTERNAL_ERROR    = 129;
	static final int GATT_WRONG_STATE       = 130;
	static final int GATT_DB_FULL           = 131;
	static final int GATT_BUSY       		= 132;
	static final int GATT_ERROR       		= 133;
	static final int GATT_CMD_STARTED       = 134;
	static final int GATT_ILLEGAL_PARAMETER = 135;
	
	static final int GATT_INVALID_CFG       = 139;
	
	static final int GATT_SERVICE_STARTED   = 140;
	
	static final int GATT_ENCRYPTED_MITM    = 0;
	
	static final int GATT_ENCRYPTED_NO_MITM = 141;
	
	static final int GATT_NOT_ENCRYPTED     = 142;

	/**
	 * Maps a GATT status to a sensor connection error.
	 */
    static HardwareConnectorEnums.SensorConnectionError getSensorConnectionError(int status) {
        // Example: status 141 maps to BTLE_CONNECT_GATT_ENCRYPTED_NO_MITM, while 133 (GATT_ERROR)
        // has no case of its own and gives BTLE_CONNECT_GATT_UNKNOWN_ERROR.
        switch (status) {
            case GATT_ENCRYPTED_NO_MITM:
                return HardwareConnectorEnums.SensorConnectionError.BTLE_CONNECT_GATT_ENCRYPTED_NO_MITM;
            case BluetoothGatt.GATT_FAILURE:
                return HardwareConnectorEnums.SensorConnectionError.BTLE_CONNECT_GATT_FAILURE;
            default:
                return HardwareConnectorEnums.SensorConnectionError.BTLE_CONNECT_GATT_UNKNOWN_ERROR;
        }
    }

}
