/*
 * Wraps an Android GATT characteristic whose UUID maps to a known Type, keeping a copy of its
 * value in a Decoder and the descriptors that BTLEDescriptor.create accepts. The static create
 * factory resolves the Type from four hex digits of the UUID. It returns null for an unknown UUID
 * or on any exception, so every instance has a Type. The value getters read from the one Decoder
 * built at construction. The create methods build read, write, set-indication and set-notification
 * command objects that refer back to this characteristic. Equality and hash code depend only on
 * the UUID.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.util.Convert;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class BTLECharacteristic {

    /**
     * Known characteristics keyed by a 16-bit code. Numeric constants give the code directly,
     * while string constants give a full UUID string that uuidToCode reduces to its code, so both
     * forms are looked up the same way.
     */
    public static enum Type {

        /* org.bluetooth.service.generic_access
         * org.bluetooth.specification.characteristic_declaration
         */
        GENERAL_DEVICE_NAME(0x2A00),                // characteristics
        GENERAL_APPEARANCE(0x2A01),                 // characteristics
        GENERAL_PERIPHERAL_PRIVACY_FLAG(0x2A02),    // characteristics
        GENERAL_RECONNECTION_ADDRESS(0x2A03),       // characteristics
        GENERAL_PERIPHERAL_PREF_CONN_PARAMS(0x2A04),// characteristics
        GENERIC_SERVICE_CHANGED(0x2A05),            // characteristics

        /* org.bluetooth.service.device_information
         */
        DEVICE_SYSTEM_ID(0x2A23),                       // characteristics
        DEVICE_MODEL_NUMBER(0x2A24),                    // characteristics
        DEVICE_SERIAL_NUMBER(0x2A25),                   // characteristics
        DEVICE_FIRMWARE_REV(0x2A26),                    // characteristics
        DEVICE_HARDWARE_REV(0x2A27),                    // characteristics
        DEVICE_SOFTWARE_REV(0x2A28),                    // characteristics
        DEVICE_MANUFACTURER_NAME(0x2A29),               // characteristics
        DEVICE_REGULATORY_CERT_DATA_LIST(0x2A2A),       // characteristics
        DEVICE_PNP_ID(0x2A50),                          // characteristics

        /* org.bluetooth.service.battery_service
         * org.bluetooth.specification.characteristic_declaration
         */
        BATTERY_LEVEL(0x2A19),                          // characteristics
        BATTERY_POWER_STATE(0x2A1A),                    // characteristics
        BATTERY_LEVEL_STATE(0x2A1B),                    // characteristics

        /* org.bluetooth.service.heart_rate
         * org.bluetooth.specification.characteristic_declaration
         */
        HEARTRATE_MEASUREMENT(0x2A37),                  // characteristics
        HEARTRATE_BODY_SENSOR_LOCATION(0x2A38),         // characteristics

        /** org.bluetooth.service.immediate_alert */
        LINKLOSS_ALERT_LEVEL(0x2A06),       // characteristics

        /** org.bluetooth.service.tx_power */
        TX_POWER_LEVEL(0x2A07),     // characteristics

        /**
         * org.bluetooth.service.health_thermometer
         * org.bluetooth.specification.characteristic_declaration
         */
        THERMOMETER_MEASUREMENT(0x2A1C),            // characteristics
        THERMOMETER_TYPE(0x2A1D),                   // characteristics
        THERMOMETER_INTERMEDIATE_TEMP(0x2A1E),      // characteristics
        THERMOMETER_MEASUREMENT_INTERVAL(0x2A21),   // characteristics

        /**
         * org.bluetooth.service.blood_pressure
         * org.bluetooth.specification.characteristic_declaration
         */
        BLOOD_PRESSURE_MEASUREMENT(0x2A35),                 // characteristics
        BLOOD_PRESSURE_FEATURE(0x2A49),                     // characteristics
        BLOOD_PRESSURE_INTERMEDIATE_CUFF_PRESSURE(0x2A36),  // characteristics

        /**
         * org.bluetooth.service.glucose
         * org.bluetooth.specification.characteristic_declaration
         */
        BLOOD_GLUCOSE_MEASUREMENT(0x2A18),              // characteristics
        BLOOD_GLUCOSE_MEASUREMENT_CONTEXT(0x2A34),      // characteristics
        BLOOD_GLUCOSE_FEATURE(0x2A51),                  // characteristics
        BLOOD_GLUCOSE_RECORD_ACCESS_CONTROL_POINT(0x2A52), // characteristics

        /** org.bluetooth.service.cycling_speed_and_cadence (CSC Service) */
        CYC_SPEED_CADENCE_MEASUREMENT(0x2A5B),          // characteristics
        CYC_SPEED_CADENCE_FEATURE(0x2A5C),              // characteristics
        CYC_SPEED_CADENCE_SENSOR_LOCATION(0x2A5D),      // characteristics
        CYC_SPEED_CADENCE_CONTROL_POINT(0x2A55),        // characteristics

        /** Vendor-specific CSC Control Point */
        CYC_SPEED_CADENCE_WAHOO_CONTROL_POINT(0xEB8B),  // characteristics

        /** org.bluetooth.service.cycling_power (CP Service) */
        CYC_POWER_METER_MEASUREMENT_DEPRECATED(0x2B00), // characteristics
        CYC_POWER_METER_MEASUREMENT(0x2A63),            // characteristics
        CYC_POWER_METER_CONTROL_POINT(0x2A66),        // characteristics
        /** Vendor-specific CPS Control Point */
        CYC_POWER_METER_WAHOO_CONTROL_POINT(0xE005),    // characteristics

        ENVIRONMENTAL_PRESSURE(0x1902),      // characteristics
        ENVIRONMENTAL_TEMPERATURE(0x1903),      // characteristics

        /**
         * org.bluetooth.service.running_speed_and_cadence
         */
        RUN_SPEED_CADENCE_MEASUREMENT(0x2A53),      // characteristics
        RUN_SPEED_CADENCE_FEATURE(0x2A54),          // characteristics
        /** Vendor-specific RSC Control Point */
        RUN_SPEED_CADENCE_WAHOO_TREADMILL_CONTROL_POINT(0xE008), // characteristics

        /**
         * private FW Control Point service
         */
        FIRMWARE_CONTROL_POINT(0xE002),             // characteristics
        FIRMWARE_DEBUG(0xE004),                     // characteristics

        /**
         * Connection Control Point service
         */
        WAHOO_CONNECTION_CONTROL_POINT(0xE009), // characteristics

        /**
         * private Display Control Point service
         */
        DISPLAY_CONTROL_POINT(0xE006),      // characteristics
        DISPLAY_WAHOO_SERIAL_TRANSFER_CONTROL_POINT(0xE00A),
        DISPLAY_WAHOO_ENVIRONMENTAL(0xE00B),

        /**
         * private Data Control Point service
         */
        DATA_TRANSFER_CONTROL_POINT(0xE007),     // characteristics

        // Scale
        SCALE_MEASUREMENT(0x2B01),
        SCALE_CONTROL_POINT(0xE003),


        /**
         * private TICKR RX service
         */
        TICKRX_CONTROL_POINT_LEGACY(0xE00C),
        TICKRX_CONTROL_POINT(0xE011),
        TICKRX_MOTION_ANALYSIS(0xE00D),
        TICKRX_MOTION_ANALYSIS_CUMULATIVE(0xE00E),
        MOTION_ANALYSIS_MEASUREMENT(0xE010),

        NORDIC_DFU_CONTROL_POINT("00001531-1212-efde-1523-785feabcd123"),
        NORDIC_DFU_PACKET("00001532-1212-efde-1523-785feabcd123"),

        /**
         * org.bluetooth.service.alert_notification
         */
        SUPPORTED_NEW_ALERT_CATEGORY(0x2A47),               // characteristics
        SUPPORTED_UNREAD_ALERT_CATEGORY(0x2A48),            // characteristics
        NEW_ALERT(0x2A46),                                  // characteristics
        ALERT_NOTIFICATION_CONTROL_POINT(0x2A44),           // characteristics

        /**
         * org.bluetooth.service.current_time
         */
        CURRENT_TIME(0x2A2B),                       // characteristics
        LOCAL_TIME_INFORMATION(0x2A0F),             // characteristics
        ;

        /**
         * Reverse map from code to constant, filled in the static block below because enum
         * constants are constructed before the enum's other static fields are initialised. If two
         * constants ever share a code, the one declared later replaces the earlier one in this
         * map.
         */
        private final static SparseArray<Type> codeLookup;

        static {
            codeLookup = new SparseArray<>();
            for (Type type : Type.values()) {
                codeLookup.put(type.getCode(), type);
            }
        }

        private final int code;

        private Type(int code) {
            this.code = code;
        }

        /**
         * Example: "00001531-1212-efde-1523-785feabcd123" yields the substring "1531", so the
         * stored code is 0x1531 (5425) and the rest of the UUID is not kept.
         */
        private Type(String code) {
            this.code = uuidToCode(UUID.fromString(code));
        }

        public int getCode() {
            return code;
        }

        /**
         * Returns null when no constant has this code, which is how create recognises an
         * unsupported characteristic.
         */
        public static Type fromCode(int code) {
            return codeLookup.get(code);
        }

        /**
         * Only the code is compared, so any UUID whose characters 4 to 7 match a constant resolves
         * to that constant, whatever its remaining digits.
         */
        public static Type fromUuid(UUID uuid) {
            return fromCode(uuidToCode(uuid));
        }
    }

    /**
     * Its prefix is set to the Type name at the end of the constructor.
     */
    @NonNull
    private final Logger logger = new Logger("BTLECharacteristic");

    @NonNull
    private final Type type;

    /**
     * Holds only the descriptors that BTLEDescriptor.create could map, in an unmodifiable wrapper.
     */
    @NonNull
    private final Collection<BTLEDescriptor> descriptors;

    /**
     * Holds the copy of the value taken at construction; every value getter below reads from it.
     */
    @NonNull
    private final Decoder decoder;

    @NonNull
    private final BluetoothGattCharacteristic rawCharacteristic;

    private BTLECharacteristic(@NonNull BluetoothGattCharacteristic rawCharacteristic, @NonNull Type type) {
        this.rawCharacteristic = rawCharacteristic;
        this.type = type;
        // The value is copied once here, so later changes to the raw characteristic's value are
        // not seen through this object. A null or empty value gives a decoder over an empty array
        // rather than no decoder.
        byte[] value = rawCharacteristic.getValue();
        if (value != null && value.length > 0) {
            this.decoder = new Decoder(Arrays.copyOf(value, value.length));
        } else {
            this.decoder = new Decoder(new byte[0]);
        }

        Collection<BTLEDescriptor> descriptors = new ArrayList<BTLEDescriptor>();
        List<BluetoothGattDescriptor> descriptorList = rawCharacteristic.getDescriptors();
        // BTLEDescriptor.create returns null for descriptors it cannot map; those are logged and
        // left out, so getDescriptor and supportsNotification only ever see supported descriptor
        // types.
        for (BluetoothGattDescriptor rawDescriptor : descriptorList) {
            BTLEDescriptor rawDescriptor1 = BTLEDescriptor.create(rawDescriptor);
            if (rawDescriptor1 != null) {
                descriptors.add(rawDescriptor1);
            } else {
                logger.w("construct Unsupported descriptor " + rawDescriptor.getUuid());
            }
        }
        // Wrapped as unmodifiable so callers of getDescriptors cannot add or remove entries.
        this.descriptors = Collections.unmodifiableCollection(descriptors);
        logger.setPrefix(this.type.name());
    }

    /**
     * True if any kept descriptor has this type, found by the linear search in getDescriptor.
     */
    public boolean containsDescriptor(@NonNull BTLEDescriptor.Type descriptorType) {
        return getDescriptor(descriptorType) != null;
    }

    /**
     * Always returns a command, unlike the indication and notification factories, and does not
     * check supportsRead first.
     */
    @NonNull
    public ReadCommand createRead() {
        return new ReadCommand(this);
    }

    /**
     * Returns null when the client characteristic configuration descriptor was not kept at
     * construction, so callers must check before using the result. Otherwise the command carries
     * that descriptor and the on or off flag.
     */
    @Nullable
    public BTLECommand createSetIndicate(boolean on) {
        BTLEDescriptor btleDescriptor = getDescriptor(BTLEDescriptor.Type.CLIENT_CHARACTERISTIC_CONFIGURATION);
        if (btleDescriptor != null) {
            return new SetIndicationCommand(this, btleDescriptor, on);
        } else {
            logger.e("queueSetIndicate client config descriptor nor found");
            return null;
        }
    }

    /**
     * Uses the same lookup as createSetIndicate; only the command class differs, and the result is
     * likewise null without the configuration descriptor.
     */
    @Nullable
    public BTLECommand createSetNotification(boolean on) {
        BTLEDescriptor btleDescriptor = getDescriptor(BTLEDescriptor.Type.CLIENT_CHARACTERISTIC_CONFIGURATION);
        if (btleDescriptor != null) {
            return new SetNotificationCommand(this, btleDescriptor, on);
        } else {
            logger.e("createSetNotification client config descriptor nor found");
            return null;
        }
    }

    /**
     * Builds the command without checking the write property bits of the raw characteristic.
     */
    @NonNull
    public BTLECommand createWrite(@NonNull byte[] data, Packet.Type packetType) {
        return new WriteCommand(this, data, packetType);
    }

    /**
     * Two instances are equal when their UUIDs are equal, regardless of Type or of which raw
     * characteristic object they wrap. hashCode uses the same single field, so the two stay
     * consistent.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        BTLECharacteristic other = (BTLECharacteristic) obj;
        if (getUuid() == null) {
            if (other.getUuid() != null)
                return false;
        } else if (!getUuid().equals(other.getUuid()))
            return false;
        return true;
    }

    @NonNull
    public byte[] getCommandResponseBytes() {
        return decoder.copyCmdRsp();
    }

    /**
     * Returns the first match in the order the raw characteristic listed its descriptors, or null
     * when none matches.
     */
    @Nullable
    public BTLEDescriptor getDescriptor(@NonNull BTLEDescriptor.Type descriptorType) {
        for (BTLEDescriptor descriptor : descriptors) {
            if (descriptor.isType(descriptorType)) {
                return descriptor;
            }
        }
        return null;
    }

    @NonNull
    public Collection<BTLEDescriptor> getDescriptors() {
        return descriptors;
    }

    /**
     * Reads the first byte of the stored value through the decoder.
     */
    public byte getOpCode() {
        return decoder.first();
    }

    @NonNull
    public BluetoothGattCharacteristic getRawCharacteristic1() {
        return rawCharacteristic;
    }

    @NonNull
    public Type getType() {
        return type;
    }

    @NonNull
    public UUID getUuid() {
        return rawCharacteristic.getUuid();
    }

    /**
     * Every call returns the same Decoder instance after calling reset on it. getValueUint8 and
     * getValueUint16 also call reset on that instance, so they act on a decoder handed out
     * earlier.
     */
    @NonNull
    public Decoder decode() {
        decoder.reset();
        return decoder;
    }

    @NonNull
    public byte[] getValue() {
        return decoder.data();
    }

    @NonNull
    public String getValueHumanReadable() {
        return Convert.bytesToHexString(decoder.data());
    }

    /**
     * Unlike the numeric getters, this does not call reset on the decoder first.
     */
    @NonNull
    public String getValueString() {
        return decoder.utf8();
    }

    public int getValueUint16() {
        decoder.reset();
        return decoder.uint16();
    }

    public int getValueUint8() {
        decoder.reset();
        return decoder.uint8();
    }

    /**
     * Example: result = 31 * 1 + uuid.hashCode(), so only the UUID affects the hash, matching
     * equals.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((getUuid() == null) ? 0 : getUuid().hashCode());
        return result;
    }

    public boolean isType(@NonNull Type other) {
        return getType().equals(other);
    }

    /**
     * Checks only for the configuration descriptor, not the PROPERTY_NOTIFY or PROPERTY_INDICATE
     * bits. It is therefore true exactly when createSetNotification and createSetIndicate return
     * non-null.
     */
    public boolean supportsNotification() {
        return getDescriptor(BTLEDescriptor.Type.CLIENT_CHARACTERISTIC_CONFIGURATION) != null;
    }

    /**
     * Tests the READ bit of the properties mask; isReadable below performs the same test.
     */
    public boolean supportsRead() {
        final int property = rawCharacteristic.getProperties();
        return (property & BluetoothGattCharacteristic.PROPERTY_READ) > 0;
    }

    /**
     * Prints the Type constant's name, not the UUID.
     */
    @Override
    public String toString() {
        return type.toString();
    }

    /**
     * Returns null both for a UUID without a matching Type and for any exception during lookup or
     * construction, such as a NumberFormatException from uuidToCode. Such an exception is only
     * printed.
     */
    @Nullable
    public static BTLECharacteristic create(@NonNull BluetoothGattCharacteristic rawCharacteristic) {
        try {
            Type type = Type.fromUuid(rawCharacteristic.getUuid());
            if (type != null) {
                return new BTLECharacteristic(rawCharacteristic, type);
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Takes characters 4 to 7 of the lower-case UUID string and parses them as hexadecimal. For
     * the example below, "2a00" parses to 0x2A00, which is 10752.
     */
    private static final int uuidToCode(@NonNull UUID uuid) {
        //e.g. '00002a00-0000-1000-8000-00805f9b34fb'
        String uuidStr = uuid.toString();
        //e.g. '2a00'
        String uuidSubStr = uuidStr.substring(4, 8);
        return Integer.parseInt(uuidSubStr, 16);
    }

    /**
     * Logs one info line per property bit that is set, testing each bit on its own. A
     * characteristic with several properties produces several lines, and one with none produces
     * nothing.
     */
    public void logInfo() {
        final int flags = rawCharacteristic.getProperties();

        if ((flags & BluetoothGattCharacteristic.PROPERTY_BROADCAST) > 0) {
            // Characteristic is broadcastable
            logger.i("logInfo PROPERTY_BROADCAST Characteristic is broadcastable");
        }
        if ((flags & BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS) > 0) {
            // Characteristic has extended properties
            logger.i("logInfo PROPERTY_EXTENDED_PROPS Characteristic has extended properties");
        }
        if ((flags & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
            // Characteristic supports indication
            logger.i("logInfo PROPERTY_INDICATE Characteristic supports indication");
        }
        if ((flags & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
            // Characteristic supports notification
            logger.i("logInfo PROPERTY_NOTIFY Characteristic supports notification");
        }
        if ((flags & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
            // Characteristic is readable
            logger.i("logInfo PROPERTY_READ Characteristic is readable");
        }
        if ((flags & BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE) > 0) {
            // Characteristic supports write with signature
            logger.i("logInfo PROPERTY_SIGNED_WRITE Characteristic supports write with signature");
        }
        if ((flags & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
            // Characteristic can be written
            logger.i("logInfo PROPERTY_WRITE Characteristic can be written");
        }
        if ((flags & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
            // Characteristic can be written without response
            logger.i("logInfo PROPERTY_WRITE_NO_RESPONSE Characteristic can be written without response");
        }
    }

    public boolean isReadable() {
        final int flags = rawCharacteristic.getProperties();
        return (flags & BluetoothGattCharacteristic.PROPERTY_READ) > 0;
    }

}
