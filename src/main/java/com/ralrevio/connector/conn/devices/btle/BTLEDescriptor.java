/*
 * Wraps a BluetoothGattDescriptor with its parent characteristic and a Type decoded from the
 * descriptor's UUID. Type maps each 16-bit code to a full UUID on the Bluetooth base UUID and
 * back, through two tables filled once in its static block. create() builds the wrappers and
 * returns null for a UUID whose code is not listed. Equality and hashing use the characteristic
 * UUID, the descriptor UUID and the type rather than object identity.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.util.SparseArray;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class BTLEDescriptor {

    public enum Type {
        HRS(6157),
        NONE(0), 
        CHARACTERISTIC_EXTENDED_PROPERTIES(0x2900),
        CHARACTERISTIC_USER_DESCRIPTION(0x2901), 
        CLIENT_CHARACTERISTIC_CONFIGURATION(0x2902),
        SERVER_CHARACTERISTIC_CONFIGURATION(0x2903), 
        CHARACTERISTIC_PRESENTATION_FORMAT(0x2904),
        CHARACTERISTIC_AGGREGATE_FORMAT(0x2905), 
        VALID_RANGE(0x2906), 
        EXTERNAL_REPORT_REFERENCE(0x2907), 
        REPORT_REFERENCE(0x2908),
        NUMBER_OF_DIGITS(0x2909), 
        TRIGGER_SETTING(0x290a);

        private static final Map<BTLEDescriptor.Type, UUID> BT_UUID_LOOKUP = new HashMap<>();
        private static final SparseArray<Type> CODE_LOOKUP = new SparseArray<>();

        private final int code;

        static {
            // Fills both tables once per constant. Example: 0x2902 is formatted as "2902", giving
            // 00002902-0000-1000-8000-00805f9b34fb; for 0x290a the uppercase step yields "290A",
            // which UUID.fromString accepts as well. The codes are distinct, so no CODE_LOOKUP
            // entry is overwritten.
            for (Type type : Type.values()) {
                final int code = type.getCode();
                CODE_LOOKUP.put(code, type);

                String id = String.format("%04x", code).toUpperCase(Locale.US);
                String uuidStr = "0000" + id + "-0000-1000-8000-00805f9b34fb";
                BT_UUID_LOOKUP.put(type, UUID.fromString(uuidStr));
            }
        }

        private Type(int code) {
            this.code = code;
        }

        public UUID getBlutoothBasedUuid() {
            return BT_UUID_LOOKUP.get(this);
        }

        public int getCode() {
            return code;
        }

        public static BTLEDescriptor.Type fromCode(int code) {
            return CODE_LOOKUP.get(code);
        }

        /**
         * Reads only characters 4 to 8 of the lowercase string form, the 16-bit field, and ignores
         * the rest of the UUID. Example: "00002902-..." gives "2902", parsed as 0x2902, so any
         * UUID with "2902" there maps to CLIENT_CHARACTERISTIC_CONFIGURATION. Returns null for a
         * code with no constant.
         */
        public static BTLEDescriptor.Type fromUuid(UUID uuid) {
            String uuidStr = uuid.toString();
            String uuidPrefixStr = uuidStr.substring(4, 8);
            int uuidPrefix = Integer.parseInt(uuidPrefixStr, 16);
            return fromCode(uuidPrefix);
        }

        public static boolean isClientConfigDecriptor(UUID uuid) {
            final BTLEDescriptor.Type type = fromUuid(uuid);
            return type == CLIENT_CHARACTERISTIC_CONFIGURATION;
        }
    }

    @NonNull
    private final BluetoothGattCharacteristic mRawCharacteristic;

    @NonNull
    private final BluetoothGattDescriptor mRawDescriptor;

    @NonNull
    private final Type mType;

    /**
     * The characteristic is taken from the descriptor once here and used later by equals and
     * hashCode.
     */
    private BTLEDescriptor(@NonNull BluetoothGattDescriptor descriptor, @NonNull Type type) {
        mRawDescriptor = descriptor;
        mRawCharacteristic = descriptor.getCharacteristic();
        mType = type;
    }

    /**
     * Two wrappers around different descriptor objects are equal when their characteristic UUIDs,
     * descriptor UUIDs and types match.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        
        BTLEDescriptor other = (BTLEDescriptor) obj;
        if (mRawCharacteristic == null) {
            if (other.mRawCharacteristic != null)
                return false;
        } else if (!mRawCharacteristic.getUuid().equals(other.mRawCharacteristic.getUuid()))
            return false;
        if (mRawDescriptor == null) {
            if (other.mRawDescriptor != null)
                return false;
        } else if (!mRawDescriptor.getUuid().equals(other.mRawDescriptor.getUuid()))
            return false;
        if (mType != other.mType)
            return false;
        return true;
    }

    @NonNull
    public BluetoothGattDescriptor getRawDescriptor() {
        return mRawDescriptor;
    }

    @NonNull 
    public Type getType() {
        return mType;
    }

    @NonNull
    public UUID getUuid() {
        return mRawDescriptor.getUuid();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mRawCharacteristic == null) ? 0 : mRawCharacteristic.getUuid().hashCode());
        result = prime * result + ((mRawDescriptor == null) ? 0 : mRawDescriptor.getUuid().hashCode());
        result = prime * result + ((mType == null) ? 0 : mType.hashCode());
        return result;
    }

    public boolean isType(BTLEDescriptor.Type type) {
        return mType.equals(type);
    }

    /**
     * Compares only the descriptor UUID, so descriptors of the same type under different
     * characteristics match, unlike equals.
     */
    public boolean matches(BluetoothGattDescriptor desc) {
        return mRawDescriptor.getUuid().equals(desc.getUuid());
    }

    @Override
    public String toString() {
        return mType.name();
    }

    /**
     * Returns null both when the UUID has no listed code and when decoding throws, for example on
     * a null descriptor; the exception is only printed.
     */
    public static BTLEDescriptor create(BluetoothGattDescriptor descriptor) {
        try {
            final Type type = Type.fromUuid(descriptor.getUuid());
            
            if (type == null) {
                return null;
            }
            return new BTLEDescriptor(descriptor, type);
        
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
