/*
 * Turns Bluetooth GATT status codes, connection states, write types, permission bit masks,
 * characteristics and descriptors into readable strings for logging. Every method is static and
 * keeps no state. The enum-style methods map known values to fixed names and fall back to a string
 * that embeds the raw number. The characteristic and descriptor helpers build on WFUtility to
 * shorten UUIDs and to hex-format values.
 */
package com.ralrevio.connector.conn.devices.btle.util;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

import com.ralrevio.connector.util.WFUtility;

public abstract class ToString {

    /**
     * Platform constants are matched first, then raw codes that have no platform constant here.
     * Each raw code returns the name written in its case. Any other value returns "UNKNOWN_ERROR_"
     * plus the number, for example 200 gives "UNKNOWN_ERROR_200".
     */
    public static String gattStatus(int iStatus) {
        switch (iStatus) {

            case BluetoothGatt.GATT_READ_NOT_PERMITTED:
                return "BluetoothGatt.GATT_READ_NOT_PERMITTED";

            case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:
                return "BluetoothGatt.GATT_WRITE_NOT_PERMITTED";

            case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION:
                return "BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION";

            case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED:
                return "BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED";

            case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION:
                return "BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION";

            case BluetoothGatt.GATT_INVALID_OFFSET:
                return "BluetoothGatt.GATT_INVALID_OFFSET";

            case BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH:
                return "BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH";

            case BluetoothGatt.GATT_SUCCESS:
                return "BluetoothGatt.GATT_SUCCESS";

            case BluetoothGatt.GATT_FAILURE:
                return "BluetoothGatt.GATT_FAILURE";

            // Because these are case labels in the same switch, none of these numbers may equal a
            // platform constant above, or the switch does not compile.
            case 137:
                return "BluetoothGattErrors.GATT_AUTH_FAIL";

            case 132:
                return "BluetoothGattErrors.GATT_BUSY";

            case 134:
                return "BluetoothGattErrors.GATT_CMD_STARTED";

            case 131:
                return "BluetoothGattErrors.GATT_DB_FULL";

            case 141:
                return "BluetoothGattErrors.GATT_ENCRYPTED_NO_MITM";

            case 133:
                return "BluetoothGattErrors.GATT_ERROR";

            case 135:
                return "BluetoothGattErrors.GATT_ILLEGAL_PARAMETER";

            case 129:
                return "BluetoothGattErrors.GATT_INTERNAL_ERROR";

            case 139:
                return "BluetoothGattErrors.GATT_INVALID_CFG";

            case 138:
                return "BluetoothGattErrors.GATT_MORE";

            case 142:
                return "BluetoothGattErrors.GATT_NOT_ENCRYPTED";

            case 128:
                return "BluetoothGattErrors.GATT_NO_RESOURCES";

            case 136:
                return "BluetoothGattErrors.GATT_PENDING";

            case 140:
                return "BluetoothGattErrors.GATT_SERVICE_STARTED";

            case 130:
                return "BluetoothGattErrors.GATT_WRONG_STATE";

            default:
                return "UNKNOWN_ERROR_" + Integer.toString(iStatus);

        }
    }

    /**
     * Unknown states produce "UNKNOWN " with a space, unlike the underscore form used by
     * gattStatus, for example 9 gives "UNKNOWN 9".
     */
    public static String gattConnectionState(int state) {
        switch (state) {
            case BluetoothProfile.STATE_CONNECTED:
                return "STATE_CONNECTED";

            case BluetoothProfile.STATE_CONNECTING:
                return "STATE_CONNECTING";

            case BluetoothProfile.STATE_DISCONNECTED:
                return "STATE_DISCONNECTED";

            case BluetoothProfile.STATE_DISCONNECTING:
                return "STATE_DISCONNECTING";

            default:
                return "UNKNOWN " + Integer.toString(state);
        }
    }

    /**
     * Builds a string of the shortened UUID, a colon, then the hex of the value currently held by
     * the characteristic object, for example after a read or notification.
     */
    public static String gattCharacteristic(BluetoothGattCharacteristic characteristic) {
        StringBuilder rv = new StringBuilder();

        rv.append(WFUtility.getUuidPrefix(characteristic.getUuid()));
        rv.append(": ");
        rv.append(WFUtility.getHexString(characteristic.getValue()));

        return rv.toString();
    }

    /**
     * Shows the parent characteristic's shortened UUID next to the descriptor's full UUID. The
     * descriptor UUID is appended through its toString, and the whole result is wrapped in
     * parentheses.
     */
    public static String gattDescriptor(BluetoothGattDescriptor descriptor) {
        BluetoothGattCharacteristic c = descriptor.getCharacteristic();
        String suuidChar = c.getUuid().toString();
        suuidChar = WFUtility.getUuidPrefixString(suuidChar);

        return "(" + suuidChar + ": " + descriptor.getUuid() + ")";
    }

    /**
     * Unknown write types fall back to "UNKNOWN " plus the number.
     */
    public static String gattWriteType(int iWriteType) {
        switch (iWriteType) {
            case BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT:
                return "WRITE_TYPE_DEFAULT";

            case BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE:
                return "WRITE_TYPE_NO_RESPONSE";

            case BluetoothGattCharacteristic.WRITE_TYPE_SIGNED:
                return "WRITE_TYPE_SIGNED";

            default:
                return "UNKNOWN " + Integer.toString(iWriteType);
        }
    }

    /**
     * Each flag is tested on its own, so a mask with several bits lists several names in this
     * fixed order, each followed by a space. For example, READ | WRITE gives "READ WRITE " before
     * trimming. The final trim drops the trailing space, and a mask with none of these bits yields
     * an empty string.
     */
    public static String gattCharacteristicPermissions(int iPermissions) {
        StringBuilder rv = new StringBuilder();

        if ((iPermissions & BluetoothGattCharacteristic.PERMISSION_READ) > 0)
            rv.append("READ ");

        if ((iPermissions & BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED) > 0)
            rv.append("READ_ECNRYPTED ");

        if ((iPermissions & BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED_MITM) > 0)
            rv.append("READ_ENCRYPTED_MITM ");

        if ((iPermissions & BluetoothGattCharacteristic.PERMISSION_WRITE) > 0)
            rv.append("WRITE ");

        if ((iPermissions & BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED) > 0)
            rv.append("WRITE_ENCRYPTED ");

        if ((iPermissions & BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED_MITM) > 0)
            rv.append("WRITE_ENCRYPTED_MITM ");

        if ((iPermissions & BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED) > 0)
            rv.append("WRITE_SIGNED ");

        if ((iPermissions & BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED_MITM) > 0)
            rv.append("WRITE_SIGNED_MITM ");

        return rv.toString().trim();
    }
}
