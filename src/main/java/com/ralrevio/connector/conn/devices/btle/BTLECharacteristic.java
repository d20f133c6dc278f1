/*
 * Wraps a discovered Android GATT characteristic together with its known type and the descriptors
 * it recognizes. The nested Type enum gives each known characteristic a 16-bit code and builds two
 * full UUIDs per code, one on the standard Bluetooth base and one on a second vendor base.
 * fromUuid goes the other way by reading the code back out of any UUID. create resolves the type
 * and returns null for characteristics whose code is unknown. Type also says which characteristics
 * need indications or notifications enabled, and equality of wrappers rests on the discovered UUID
 * alone.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Build;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.connections.params.ProductType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class BTLECharacteristic {

    /**
     * BLE Characteristic Types
     */
    public enum Type {

        GENERAL_APPEARANCE(0x2A01),
        GENERAL_PERIPHERAL_PRIVACY_FLAG(0x2A02),
        GENERAL_DEVICE_NAME(0x2A00),
        GENERAL_RECONNECTION_ADDRESS(0x2A03),
        GENERAL_PERIPHERAL_PREF_CONN_PARAMS(0x2A04),
        GENERIC_SERVICE_CHANGED(0x2A05),

        DEVICE_MODEL_NUMBER(0x2A24),
        DEVICE_SYSTEM_ID(0x2A23),
        DEVICE_FIRMWARE_REV(0x2A26),
        DEVICE_SERIAL_NUMBER(0x2A25),
        DEVICE_HARDWARE_REV(0x2A27),
        DEVICE_SOFTWARE_REV(0x2A28),
        DEVICE_MANUFACTURER_NAME(0x2A29),
        DEVICE_REGULATORY_CERT_DATA_LIST(0x2A2A),
        DEVICE_PNP_ID(0x2A50),

        BATTERY_LEVEL(0x2A19),
        BATTERY_POWER_STATE(0x2A1A),
        BATTERY_LEVEL_STATE(0x2A1B),

        HEARTRATE_MEASUREMENT(0x2A37),
        HEARTRATE_BODY_SENSOR_LOCATION(0x2A38),

        LINKLOSS_ALERT_LEVEL(0x2A06),
        TX_POWER_LEVEL(0x2A07),

        THERMOMETER_MEASUREMENT(0x2A1c),
        THERMOMETER_TYPE(0x2A1D),
        THERMOMETER_INTERMEDIATE_TEMP(0x2A1e),
        THERMOMETER_MEASUREMENT_INTERVAL(0x2A21),

        BLOOD_PRESSURE_MEASUREMENT(0x2A35),
        BLOOD_PRESSURE_FEATURE(0x2A49),
        BLOOD_PRESSURE_INTERMEDIATE_CUFF_PRESSURE(0x2A36),

        BLOOD_GLUCOSE_MEASUREMENT(0x2A18),
        BLOOD_GLUCOSE_MEASUREMENT_CONTEXT(0x2A34),
        BLOOD_GLUCOSE_FEATURE(0x2A51),
        BLOOD_GLUCOSE_RECORD_ACCESS_CONTROL_POINT(0x2A52),

        CYC_SPEED_CADENCE_MEASUREMENT(0x2A5B),
        CYC_SPEED_CADENCE_FEATURE(0x2A5C),
        CYC_SPEED_CADENCE_CONTROL_POINT(0x2A55),
        CYC_SPEED_CADENCE_WAHOO_CONTROL_POINT(0xEB8B),

        SENSOR_LOCATION(0x2A5D),

        CYC_POWER_METER_MEASUREMENT_DEPRECATED(0x2B00), // deprecated
        CYC_POWER_METER_MEASUREMENT(0x2A63),
        CYC_POWER_METER_CONTROL_POINT(0x2A66),
        CYC_POWER_METER_FEATURE(0x2A65),
        CYC_POWER_METER_WAHOO_CONTROL_POINT(0xE005),

        WAHOO_ADVANCED_TRAINER_CONTROL_POINT(0xE037),

        ENVIRONMENTAL_PRESSURE(0x1902),
        ENVIRONMENTAL_TEMPERATURE(0x1903),

        RUN_SPEED_CADENCE_MEASUREMENT(0x2A53),
        RUN_SPEED_CADENCE_FEATURE(0x2A54),

        RUN_SPEED_CADENCE_WAHOO_TREADMILL_CONTROL_POINT(0xE008),

        FIRMWARE_CONTROL_POINT(0xE002),
        FIRMWARE_DEBUG(0xe004),

        WAHOO_CONNECTION_CONTROL_POINT(0xE009),
        DISPLAY_CONTROL_POINT(0xE006),
        DISPLAY_WAHOO_SERIAL_TRANSFER_CONTROL_POINT(0xE00A),
        DISPLAY_WAHOO_ENVIRONMENTAL(0xE00B),
        DATA_TRANSFER_CONTROL_POINT(0xE007),

        SCALE_MEASUREMENT(0x2B01),
        SCALE_CONTROL_POINT(0xE003),

        TICKRX_CONTROL_POINT_LEGACY(0xE00C),
        TICKRX_CONTROL_POINT(0xE011),
        TICKRX_MOTION_ANALYSIS(0xE00D),
        TICKRX_MOTION_ANALYSIS_CUMULATIVE(0xE00E),
        MOTION_ANALYSIS_MEASUREMENT(0xE010),

        /**
         * Types given a full UUID string keep only its fifth to eighth characters as their code,
         * so "00001531-1212-..." becomes 0x1531; the rest of the string is not stored.
         */
        NORDIC_DFU_CONTROL_POINT("00001531-1212-efde-1523-785feabcd123"),
        NORDIC_DFU_PACKET("00001532-1212-efde-1523-785feabcd123"),

        WAHOO_DFU_CONTROL_POINT(0xE030),
        WAHOO_DFU_PACKET(0xE02f),
        WAHOO_DFU_STATUS_REPORT(0xe031),
        WAHOO_DFU_REVISION(0xE032),

        SUPPORTED_NEW_ALERT_CATEGORY(0x2A47),
        SUPPORTED_UNREAD_ALERT_CATEGORY(0x2A48),
        NEW_ALERT(0x2A46),
        ALERT_NOTIFICATION_CONTROL_POINT(0x2A44),

        CURRENT_TIME(0x2A2B),
        LOCAL_TIME_INFORMATION(0x2A0F),

        BOLT_WIFI(0xE018),
        BOLT_CFG(0xE019),
        BOLT_SHARE(0xE01a),
        BOLT_WORKOUT(0xE01c),
        BOLT_NOTIF(0xe022),
        BOLT_SENSOR(0xE023),
        BOLT_FIT(0xE027),
        BOLT_FILE(0xe036),

        GYMCONN_FE_SENSOR_MEASUREMENT_INPUT(0xe016),

        GYMCONN_FE_PROGRAM_NAME(0xe01b),
        GYMCONN_FE_MEASUREMENT(0xe01d),
        GYMCONN_FE_STATE(0xe01e),
        GYMCONN_FE_TYPE(0xe01f),
        GYMCONN_FE_STATE_NAME(0xe020),
        GYMCONN_FE_USER_DATA_CONTROL_POINT(0xe024),
        GYMCONN_FE_CONTROL_CONTROL_POINT(0xe028),

        WAHOO_HEADWIND_CONTROL_POINT(0xE038),

        ANCS_DATA("22eac6e9-24d6-4bb5-be44-b36ace7c7bfb"),
        ANCS_HEADER("9fbf120d-6301-42d9-8c58-25e699a21dbd"),
        ANCS_CP("69d1d8f3-45e1-49a8-9821-9bbdfdaad9d9");

        // Bluetooth GATT uses "0000#### + [bluetooth base uuid]"
        // Wahoo uses          "A026#### + [wahoo base uuid]"

        // 0000xxxx-0000-1000-8000-00805f9b34fb" <--> 0x180D
        // A026xxxx-0A7D-4AB3-97FA-F1500F9FEB8B" <--> 0xE007

        // Type.DATA_TRANSFER_CONTROL_POINT.getBluetoothBasedUuid() <--> 0000e007-0000-1000-8000-00805f9b34fb"
        // Type.DATA_TRANSFER_CONTROL_POINT.getWahooBasedUuid() <--> a026e007-0a7d-4ab3-97fa-f1500f9feb8b"

        @NonNull
        private static final SparseArray<Type> CODE_LOOKUP = new SparseArray<>();

        @NonNull
        private static final Map<Type, UUID> BT_UUID_LOOKUP = new HashMap<>();

        @NonNull
        private static final Map<Type, UUID> WF_UUID_LOOKUP = new HashMap<>();

        static {
            // Runs once when the enum class initializes, after all constants exist, and fills all
            // three maps. If two constants shared a code, the later one in declaration order would
            // own that code in CODE_LOOKUP.
            for (Type type : Type.values()) {
                int code = type.getCode();
                CODE_LOOKUP.put(code, type);

                // Gives zero-padded, four-digit, uppercase hex. For example, 0x2A37 gives "2A37"
                // and the standard UUID 00002A37-0000-1000-8000-00805f9b34fb. Codes must fit in
                // four hex digits for this layout to hold, and every code declared here does.
                String id = String.format("%04x", code).toUpperCase(Locale.US);

                String uuidStr = "0000" + id + "-0000-1000-8000-00805f9b34fb";
                // For types declared by a full string, this rebuilds a base UUID around the
                // extracted code rather than returning the declared string.
                BT_UUID_LOOKUP.put(type, UUID.fromString(uuidStr));

                uuidStr = "A026" + id + "-0A7D-4AB3-97FA-F1500F9FEB8B";
                WF_UUID_LOOKUP.put(type, UUID.fromString(uuidStr));
            }
        }

        @Nullable
        public UUID getBluetoothBasedUuid() {
            // Returns a value for every constant, since the static block adds an entry for each
            // one.
            return BT_UUID_LOOKUP.get(this);
        }

        @Nullable
        public UUID getWahooBasedUuid() {
            return WF_UUID_LOOKUP.get(this);
        }

        @Nullable
        public static Type fromCode(int code) {
            // Returns null for codes not declared in this enum.
            return CODE_LOOKUP.get(code);
        }

        @Nullable
        public static Type fromUuid(@NonNull UUID uuid) {
            // Ignores everything but the code digits, so the standard and vendor forms of a
            // characteristic resolve to the same type, as does any UUID whose fifth to eighth
            // characters match a declared code.
            int code = getUuidCode(uuid);
            return fromCode(code);
        }

        private static int getUuidCode(@NonNull UUID uuid) {
            // UUID.toString gives 36 lowercase characters, so substring(4, 8) takes the four hex
            // digits after the leading four; "a026e007-0a7d-..." yields 0xE007.
            String uuidPrefixStr = uuid.toString().substring(4, 8);
            return Integer.parseInt(uuidPrefixStr, 16);
        }

        private final int mCode;

        Type(int code) {
            this.mCode = code;
        }

        /**
         * Lets a type be declared by a full custom UUID, but only its code part is kept.
         */
        Type(@NonNull String uuidStr) {
            UUID uuid = UUID.fromString(uuidStr);

            assert uuid != null;

            mCode = getUuidCode(uuid);
        }

        public int getCode() {
            return mCode;
        }

        /**
         * Only the two power-meter control points need indications; every other type returns
         * false.
         */
        public boolean requiresIndicate() {
            switch (this) {
                case CYC_POWER_METER_WAHOO_CONTROL_POINT:
                case CYC_POWER_METER_CONTROL_POINT:
                    return true;
                default:
                    return false;
            }
        }

        public boolean requiresNotification(ProductType productType) {
            switch (this) {
                case FIRMWARE_CONTROL_POINT:
                    // The firmware control point needs notification only on Android releases newer
                    // than KitKat, that is, API level above 19.
                    return Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT;

                case DATA_TRANSFER_CONTROL_POINT:
                case NORDIC_DFU_CONTROL_POINT:
                case NORDIC_DFU_PACKET:
                case WAHOO_DFU_CONTROL_POINT:
                case WAHOO_DFU_PACKET:
                case WAHOO_DFU_REVISION:
                case WAHOO_DFU_STATUS_REPORT:
                case HEARTRATE_MEASUREMENT:
                case DISPLAY_CONTROL_POINT:
                case CYC_POWER_METER_MEASUREMENT:
                case CYC_POWER_METER_MEASUREMENT_DEPRECATED:
                case CYC_SPEED_CADENCE_MEASUREMENT:
                case TICKRX_MOTION_ANALYSIS_CUMULATIVE:
                case TICKRX_CONTROL_POINT:
                case RUN_SPEED_CADENCE_MEASUREMENT:
                case MOTION_ANALYSIS_MEASUREMENT:
                case DISPLAY_WAHOO_ENVIRONMENTAL:

                case BOLT_WIFI:
                case BOLT_SENSOR:
                case BOLT_CFG:
                case BOLT_SHARE:
                case BOLT_WORKOUT:
                case BOLT_FIT:
                case BOLT_FILE:
                case BOLT_NOTIF:

                case GYMCONN_FE_MEASUREMENT:
                case GYMCONN_FE_TYPE:
                case GYMCONN_FE_STATE:
                case GYMCONN_FE_STATE_NAME:
                case GYMCONN_FE_PROGRAM_NAME:
                    return true;

                case GYMCONN_FE_USER_DATA_CONTROL_POINT:
                case GYMCONN_FE_CONTROL_CONTROL_POINT:
                case WAHOO_ADVANCED_TRAINER_CONTROL_POINT:

                case WAHOO_HEADWIND_CONTROL_POINT:
                    return true;

                // The connection control point needs notification only for one specific product
                // type; any other product, including null, gets false.
                case WAHOO_CONNECTION_CONTROL_POINT:
                    return productType == ProductType.TIMEX_M054;

                default:
                    return false;
            }
        }
    }

    @NonNull
    private final Logger logger = new Logger("BTLECharacteristic");

    @NonNull
    private final BluetoothGattCharacteristic mRawCharacteristic;

    @NonNull
    private final BTLECharacteristic.Type mType;

    @NonNull
    private final Collection<BTLEDescriptor> mDescriptors;

    private BTLECharacteristic(@NonNull BluetoothGattCharacteristic characteristic, @NonNull Type type) {
        super();

        mRawCharacteristic = characteristic;
        mType = type;

        // Descriptors that BTLEDescriptor.create does not recognize are logged and dropped, so
        // getDescriptors and getDescriptor only see recognized ones. The stored collection is
        // read-only and fixed after construction.
        Collection<BTLEDescriptor> tmp = new ArrayList<>();

        List<BluetoothGattDescriptor> descriptors = mRawCharacteristic.getDescriptors();
        assert descriptors != null;

        for (BluetoothGattDescriptor descriptor : descriptors) {
            BTLEDescriptor btleDescriptor = BTLEDescriptor.create(descriptor);
            if (btleDescriptor != null) {
                tmp.add(btleDescriptor);
            } else {
                logger.w("construct", type, "unsupported descriptor " + descriptor.getUuid());
            }
        }
        mDescriptors = Collections.unmodifiableCollection(tmp);

        // The prefix is set only after descriptor wrapping, which is why the warnings above pass
        // the type explicitly.
        logger.setPrefix(mType.name());
    }

    public boolean containsDescriptor(@NonNull BTLEDescriptor.Type type) {
        return getDescriptor(type) != null;
    }

    public Collection<BTLEDescriptor> getDescriptors() {
        return mDescriptors;
    }

    /**
     * Compares through getType, which is never null, so a null argument returns false rather than
     * throwing.
     */
    public boolean isType(BTLECharacteristic.Type type) {
        return getType().equals(type);
    }

    /**
     * @return The ACTUAL UUID found during discovery
     */
    @NonNull
    public UUID getUuid() {
        // Can be on either base UUID, since both resolve to the same type, and equals and hashCode
        // rely on it.
        return mRawCharacteristic.getUuid();
    }

    @NonNull
    public BTLECharacteristic.Type getType() {
        return mType;
    }

    public boolean supportsRead() {
        int properties = mRawCharacteristic.getProperties();
        // Tests only the read property bit of the raw characteristic, independently of
        // notification support.
        return (properties & BluetoothGattCharacteristic.PROPERTY_READ) > 0;
    }

    public boolean supportsNotification() {
        // Notification support is inferred from the presence of a client characteristic
        // configuration descriptor, not from the characteristic's property bits.
        BTLEDescriptor clientConfigDescriptor = getDescriptor(BTLEDescriptor.Type.CLIENT_CHARACTERISTIC_CONFIGURATION);
        return clientConfigDescriptor != null;
    }

    @Nullable
    public BTLEDescriptor getDescriptor(@NonNull BTLEDescriptor.Type type) {
        // Linear scan that returns the first descriptor of the given type, or null if none was
        // wrapped.
        for (BTLEDescriptor descriptor : mDescriptors) {
            if (descriptor.isType(type)) {
                return descriptor;
            }
        }
        return null;
    }

    @NonNull
    public BluetoothGattCharacteristic getRawCharacteristic() {
        return mRawCharacteristic;
    }

    @Nullable
    public static BTLECharacteristic create(@NonNull BluetoothGattCharacteristic rawCharacteristic) {
        // Any exception while resolving the type or wrapping descriptors is printed and turned
        // into null, the same result as an unknown UUID.
        try {
            UUID uuid = rawCharacteristic.getUuid();
            assert uuid != null;

            Type type = Type.fromUuid(uuid);
            if (type == null) {
                return null;
            }

            return new BTLECharacteristic(rawCharacteristic, type);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        BTLECharacteristic other = (BTLECharacteristic) obj;

        // Only the discovered UUID is compared, not type or descriptors, so wrappers of different
        // raw objects with the same UUID are equal.
        if (!getUuid().equals(other.getUuid()))
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes the same single field that equals uses: 31 times 1 plus the UUID's hash.
        result = prime * result + getUuid().hashCode();
        return result;
    }

    @Override
    public String toString() {
        // Prints only the type name, so wrappers on the two bases for the same type print alike.
        return "" + mType;
    }
}
