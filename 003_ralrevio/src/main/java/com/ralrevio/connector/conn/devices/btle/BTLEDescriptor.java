/*
 * Wraps a BluetoothGattDescriptor together with a Type taken from the 16-bit short code in its
 * UUID, so callers can test descriptor kinds by enum instead of by UUID. create reads the UUID and
 * resolves it through Type.fromUuid. It returns null when the code is not one of Type's values or
 * when anything on that path throws. Equality and hashing use the owning characteristic's UUID,
 * the descriptor's UUID and the Type, so two wrappers around different descriptor objects with the
 * same UUIDs compare equal.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.support.annotation.NonNull;
import android.util.SparseArray;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Wrapper for BluetoothGattDescriptor providing strongly typed features.
 */
public class BTLEDescriptor {

	/**
	 * Supported descriptor types.
	 */
    public enum Type {
        HRS(0x180D),

        /**
         * Not a standard type so integer code is meaningless.
         */
        NONE(0x0000),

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

        TRIGGER_SETTING(0x290A);

        /**
         * Cache descriptor UUID for performance.
         */
        private static final Map<BTLEDescriptor.Type, UUID> BT_UUID_LOOKUP = new HashMap<>();
        /**
         * Maps each short code to its Type; SparseArray.get returns null for a code not present,
         * which is how fromCode and create reject unsupported descriptors.
         */
        private static final SparseArray<BTLEDescriptor.Type> CODE_LOOKUP = new SparseArray<>();

        static {
            // initialise lookups once at class loading
            for (BTLEDescriptor.Type type : BTLEDescriptor.Type.values()) {
                int code = type.getCode();
                CODE_LOOKUP.put(code, type);
                // Builds the full 128-bit UUID by placing the four-digit hex code into the
                // Bluetooth base UUID; for CLIENT_CHARACTERISTIC_CONFIGURATION, 0x2902 gives
                // 00002902-0000-1000-8000-00805f9b34fb. Upper-casing does not change the result
                // because UUID.fromString accepts either case.
                String str = String.format("%04x", code).toUpperCase(Locale.US);
                String uuid = "0000" + str + "-0000-1000-8000-00805f9b34fb";
                BTLEDescriptor.Type.BT_UUID_LOOKUP.put(type, UUID.fromString(uuid));
            }
        }

        // =============================================================================================

        private final int code;

        Type(int code) {
            this.code = code;
        }

        public UUID getBlutoothBasedUuid() {
            return BT_UUID_LOOKUP.get(this);
        }

        public int getCode() {
            return code;
        }

        public static BTLEDescriptor.Type fromCode(int code) {
            return BTLEDescriptor.Type.CODE_LOOKUP.get(code);
        }

        public static BTLEDescriptor.Type fromUuid(UUID uuid) {
            // Characters 4 to 8 of the UUID string hold the 16-bit short code; for
            // 00002902-0000-1000-8000-00805f9b34fb this yields 2902, which is parsed as hex to
            // 0x2902 (10498) and then looked up.
            String shortCode = uuid.toString().substring(4, 8);
            int i = Integer.parseInt(shortCode, 16);
            return fromCode(i);
        }

        /**
         * Returns false for any UUID whose short code is unknown, since fromUuid then returns
         * null.
         */
        public static boolean isClientConfigDecriptor(UUID uuid) {
            BTLEDescriptor.Type type = BTLEDescriptor.Type.fromUuid(uuid);
            return (type == BTLEDescriptor.Type.CLIENT_CHARACTERISTIC_CONFIGURATION);
        }
    }

    // =============================================================================================

    private final @NonNull BluetoothGattCharacteristic mRawCharacteristic;

    private final @NonNull BluetoothGattDescriptor mRawDescriptor;

    private final @NonNull BTLEDescriptor.Type mType;


    private BTLEDescriptor(@NonNull BluetoothGattDescriptor descriptor, @NonNull BTLEDescriptor.Type type) {
        mRawDescriptor = descriptor;
        // The owning characteristic is captured once here and later feeds hashCode and equals.
        mRawCharacteristic = descriptor.getCharacteristic();
        mType = type;
    }

    /**
     * Gets the wrapped BluetoothGattDescriptor.
     *
     */
    public @NonNull
    BluetoothGattDescriptor getRawDescriptor() {
        return mRawDescriptor;
    }

    /**
     * Gets the type of this descriptor.
     *
     */
    public @NonNull
    BTLEDescriptor.Type getType() {
        return mType;
    }

    /**
     * Get the UUID of this descriptor.
     *
     */
    public @NonNull
    UUID getUuid() {
        return mRawDescriptor.getUuid();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes the UUIDs rather than the platform objects, matching what equals compares.
        result = prime * result + ((mRawCharacteristic == null) ? 0 : mRawCharacteristic.getUuid().hashCode());
        result = prime * result + ((mRawDescriptor == null) ? 0 : mRawDescriptor.getUuid().hashCode());
        result = prime * result + ((mType == null) ? 0 : mType.hashCode());
        return result;
    }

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

    /**
     * Equivalent to getType() == type.
     */
    public boolean isType(BTLEDescriptor.Type type) {
        // Enum equals is identity, so this is the same as mType == type and returns false for
        // null.
        return mType.equals(type);
    }

    /**
     * Equivalent to getUuid().equals(desc.getUuid()).
     */
    public boolean matches(BluetoothGattDescriptor desc) {
        // Compares descriptor UUIDs only, unlike equals, which also requires the same
        // characteristic UUID and Type.
        return mRawDescriptor.getUuid().equals(desc.getUuid());
    }

    @Override
    public String toString() {
        return mType.name();
    }

    /**
     * Create a BTLEDescriptor instance wrapping the BluetoothGattDescriptor,
     * or null if its type is not supported.
     *
     */
    public static BTLEDescriptor create(BluetoothGattDescriptor descriptor) {
        try {
            BTLEDescriptor.Type type = BTLEDescriptor.Type.fromUuid(descriptor.getUuid());
            if (type == null) {
                return null;
            } else {
                return new BTLEDescriptor(descriptor, type);
            }
        } catch (Exception e) {
            // Any exception along the lookup path is printed and turned into a null result, the
            // same answer as for an unsupported type.
            e.printStackTrace();
            return null;
        }
    }
}
