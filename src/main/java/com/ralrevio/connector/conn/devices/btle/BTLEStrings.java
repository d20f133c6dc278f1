/*
 * Turns Android Bluetooth integer codes and objects into short strings for log output. Each code
 * method is a switch: a known value yields its name and any other value yields an unknown marker
 * plus the number, spelled "UNKNOWN_", "UNKNOWN " or "UNKNOWN_ERROR_" depending on the method. The
 * two flag methods test bits instead and list every set flag, separated by single spaces. The
 * private constructor keeps the class from being instantiated.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.connector.util.WFUtility;

import java.util.UUID;

public final class BTLEStrings {

    private BTLEStrings() {
    }

    /**
     * Names only the BluetoothGatt status constants, so a value such as 133 gives "UNKNOWN_133"
     * here while gattStatus gives "GATT_ERROR"; 0x101 gives "FAILURE" here and "GATT_FAILURE"
     * there.
     */
    public static String getBluetoothGattStatus(int status) {
        switch (status) {
            case BluetoothGatt.GATT_SUCCESS:
                return "SUCCESS";
            case BluetoothGatt.GATT_FAILURE:
                return "FAILURE";

            case BluetoothGatt.GATT_CONNECTION_CONGESTED:
                return "CONNECTION_CONGESTED";

            case BluetoothGatt.GATT_READ_NOT_PERMITTED:
                return "READ_NOT_PERMITTED";
            case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:
                return "WRITE_NOT_PERMITTED";
            case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED:
                return "REQUEST_NOT_SUPPORTED";
            case BluetoothGatt.GATT_INVALID_OFFSET:
                return "INVALID_OFFSET";
            case BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH:
                return "INVALID_ATTRIBUTE_LENGTH";
            case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION:
                return "INSUFFICIENT_ENCRYPTION";
            case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION:
                return "INSUFFICIENT_AUTHENTICATION";

            default:
                // Unlisted statuses get the decimal number, so 4 gives "UNKNOWN_4".
                return "UNKNOWN_" + status;
        }
    }

    /**
     * Same four states as gattConnectionState, but without the STATE_ prefix and with an
     * underscore in the unknown marker.
     */
    public static String getProfileStatusStr(int status) {
        switch (status) {
            case BluetoothProfile.STATE_DISCONNECTED:
                return "DISCONNECTED";
            case BluetoothProfile.STATE_CONNECTING:
                return "CONNECTING";
            case BluetoothProfile.STATE_CONNECTED:
                return "CONNECTED";
            case BluetoothProfile.STATE_DISCONNECTING:
                return "DISCONNECTING";

            default:
                return "UNKNOWN_" + status;
        }
    }

    /**
     * Maps the raw numbers 1 to 5 to names; 0, negatives and anything above 5 give "UNKNOWN_" with
     * the number.
     */
    public static String getAdvertiseCallbackStatus(int status) {
        switch (status) {
            case 1:
                return "DATA_TOO_LARGE";
            case 2:
                return "TOO_MANY_ADVERTISERS";
            case 3:
                return "ALREADY_STARTED";
            case 4:
                return "INTERNAL_ERROR";
            case 5:
                return "FEATURE_UNSUPPORTED";
            default:
                return "UNKNOWN_" + status;
        }
    }

    /**
     * A wider table of raw numeric GATT statuses than getBluetoothGattStatus. Gaps between listed
     * values fall through, so 4 gives "UNKNOWN_ERROR_4", and 0x101 is 257, the case after 256.
     */
    public static String gattStatus(int status) {
        switch (status) {
            case 0:
                return "GATT_SUCCESS";
            case 1:
                return "GATT_CONN_L2C_FAILURE";
            case 2:
                return "GATT_READ_NOT_PERMITTED";
            case 3:
                return "GATT_WRITE_NOT_PERMITTED";
            case 5:
                return "GATT_INSUFFICIENT_AUTHENTICATION";
            case 6:
                return "GATT_REQUEST_NOT_SUPPORTED";
            case 7:
                return "GATT_INVALID_OFFSET";
            case 8:
                return "GATT_8_GENERAL";
            case 13:
                return "GATT_INVALID_ATTRIBUTE_LENGTH";
            case 15:
                return "GATT_INSUFFICIENT_ENCRYPTION";
            case 19:
                return "GATT_CONN_TERMINATE_PEER_USER";
            case 22:
                return "GATT_CONN_TERMINATE_LOCAL_HOST";
            case 34:
                return "GATT_CONN_LMP_TIMEOUT";
            case 62:
                return "GATT_CONN_FAIL_ESTABLISH";
            case 128:
                return "GATT_NO_RESOURCES";
            case 129:
                return "GATT_INTERNAL_ERROR";
            case 130:
                return "GATT_WRONG_STATE";
            case 131:
                return "GATT_DB_FULL";
            case 132:
                return "GATT_BUSY";
            case 133:
                return "GATT_ERROR";
            case 134:
                return "GATT_CMD_STARTED";
            case 135:
                return "GATT_ILLEGAL_PARAMETER";
            case 136:
                return "GATT_PENDING";
            case 137:
                return "GATT_AUTH_FAIL";
            case 138:
                return "GATT_MORE";
            case 139:
                return "GATT_INVALID_CFG";
            case 140:
                return "GATT_SERVICE_STARTED";
            case 141:
                return "GATT_ENCRYPTED_NO_MITM";
            case 142:
                return "GATT_NOT_ENCRYPTED";
            case 256:
                return "GATT_CONN_CANCEL";
            case 0x101:
                return "GATT_FAILURE";
            default:
                // Integer.toString gives the decimal form, so 0x200 prints as 512.
                return "UNKNOWN_ERROR_" + Integer.toString(status);
        }
    }

    /**
     * The unknown marker uses a space, so 9 gives "UNKNOWN 9".
     */
    public static String gattConnectionState(int gattState) {
        switch (gattState) {
            case BluetoothProfile.STATE_CONNECTING:
                return "STATE_CONNECTING";
            case BluetoothProfile.STATE_CONNECTED:
                return "STATE_CONNECTED";
            case BluetoothProfile.STATE_DISCONNECTING:
                return "STATE_DISCONNECTING";
            case BluetoothProfile.STATE_DISCONNECTED:
                return "STATE_DISCONNECTED";
            default:
                return "UNKNOWN " + Integer.toString(gattState);
        }
    }

    /**
     * Formats the UUID prefix and the value as hex. The assert lines run only when Java assertions
     * are enabled; otherwise a null UUID or value is passed on to WFUtility unchecked.
     */
    public static String gattCharacteristic(@NonNull BluetoothGattCharacteristic characteristic) {
        UUID charUuid = characteristic.getUuid();
        assert charUuid != null;
        byte[] charValue = characteristic.getValue();
        assert charValue != null;
        return WFUtility.getUuidPrefix(charUuid) + ": " + WFUtility.getHexString(charValue);
    }

    /**
     * Shows the characteristic UUID shortened by WFUtility.getUuidPrefixString and the descriptor
     * UUID in full, inside parentheses. The same assertion rule as in gattCharacteristic applies
     * to the null checks.
     */
    public static String gattDescriptor(@NonNull BluetoothGattDescriptor descriptor) {
        BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
        assert characteristic != null;
        UUID charUuid = characteristic.getUuid();
        assert charUuid != null;
        String uuid = charUuid.toString();
        assert uuid != null;
        String s = WFUtility.getUuidPrefixString(uuid);
        return "(" + s + ": " + descriptor.getUuid() + ")";
    }

    /**
     * Unknown write types give "UNKNOWN " with a space, like gattConnectionState.
     */
    public static String gattWriteType(int writeType) {
        switch (writeType) {
            case BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE:
                return "WRITE_NO_RSP";
            case BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT:
                return "WRITE_DEFAULT";
            case BluetoothGattCharacteristic.WRITE_TYPE_SIGNED:
                return "WRITE_SIGNED";
            default:
                return "UNKNOWN " + Integer.toString(writeType);
        }
    }

    /**
     * Each permission bit is tested on its own, and the names appear in the order of these checks.
     * trim removes the last space, so 0 gives an empty string and PERMISSION_READ with
     * PERMISSION_WRITE gives "READ WRITE". Bits with no check here are ignored.
     */
    public static String gattCharacteristicPermissions(int permissions) {
        StringBuilder sb = new StringBuilder();
        if ((permissions & BluetoothGattCharacteristic.PERMISSION_READ) > 0) {
            sb.append("READ ");
        }
        if ((permissions & BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED) > 0) {
            sb.append("READ_ENCRYPTED ");
        }
        if ((permissions & BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED_MITM) > 0) {
            sb.append("READ_ENCRYPTED_MITM ");
        }
        if ((permissions & BluetoothGattCharacteristic.PERMISSION_WRITE) > 0) {
            sb.append("WRITE ");
        }
        if ((permissions & BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED) > 0) {
            sb.append("WRITE_ENCRYPTED ");
        }
        if ((permissions & BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED_MITM) > 0) {
            sb.append("WRITE_ENCRYPTED_MITM ");
        }
        if ((permissions & BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED) > 0) {
            sb.append("WRITE_SIGNED ");
        }
        if ((permissions & BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED_MITM) > 0) {
            sb.append("WRITE_SIGNED_MITM ");
        }
        return sb.toString().trim();
    }

    /**
     * Same pattern as the permissions method. The order follows the checks, not the bit values, so
     * PROPERTY_READ with PROPERTY_NOTIFY gives "NOTIFY READ".
     */
    public static String gattCharacteristicProperties(int properties) {
        StringBuilder sb = new StringBuilder();
        if ((properties & BluetoothGattCharacteristic.PROPERTY_BROADCAST) > 0) {
            sb.append("BROADCAST ");
        }
        if ((properties & BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS) > 0) {
            sb.append("EXTENDED_PROPS ");
        }
        if ((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
            sb.append("INDICATE ");
        }
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
            sb.append("NOTIFY ");
        }
        if ((properties & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
            sb.append("READ ");
        }
        if ((properties & BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE) > 0) {
            sb.append("SIGNED_WRITE ");
        }
        if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
            sb.append("WRITE ");
        }
        if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
            sb.append("WRITE_NO_RESPONSE ");
        }
        return sb.toString().trim();
    }

    /**
     * Three bond states by name; any other value gives "UNKNOWN_" and the number.
     */
    public static String bondState(int state) {
        switch (state) {
            case BluetoothDevice.BOND_BONDED:
                return "BONDED";
            case BluetoothDevice.BOND_BONDING:
                return "BONDING";
            case BluetoothDevice.BOND_NONE:
                return "NONE";
            default:
                return "UNKNOWN_" + state;
        }
    }

    /**
     * Only the PIN and passkey-confirmation variants are named; all others give "UNKNOWN_" and the
     * number.
     */
    public static String pairingVariant(int variant) {
        switch (variant) {
            case BluetoothDevice.PAIRING_VARIANT_PIN:
                return "PIN";
            case BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION:
                return "PASSKEY_CONFIRMATION";
            default:
                return "UNKNOWN_" + variant;
        }
    }

    /**
     * Below Lollipop every code gives "UNKNOWN_SDK" without reaching the switch.
     */
    public static String scanCallbackErrorCode(int code) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return "UNKNOWN_SDK";

        switch (code) {
            case ScanCallback.SCAN_FAILED_ALREADY_STARTED:
                return "ALREADY_STARTED";
            case ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                return "APPLICATION_REGISTRATION_FAILED";
            case ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED:
                return "FEATURE_UNSUPPORTED";
            case ScanCallback.SCAN_FAILED_INTERNAL_ERROR:
                return "INTERNAL_ERROR";
            default:
                return "UNKNOWN_" + code;
        }
    }

    /**
     * A null device gives "null". Otherwise the name, address and bond state go into one bracketed
     * string, with a null name printed as "null" by string concatenation.
     */
    public static String device(@Nullable BluetoothDevice d) {
        if (d != null)
            return "BluetoothDevice [" + d.getName() + " " + d.getAddress() + " "
                    + bondState(d.getBondState()) + "]";
        else
            return "null";
    }
}
