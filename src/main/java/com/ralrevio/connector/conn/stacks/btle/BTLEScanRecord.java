package com.ralrevio.connector.conn.stacks.btle;

import android.os.ParcelUuid;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.conn.devices.btle.BTLEService;
import com.ralrevio.connector.util.Features;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

@SuppressWarnings({"unused", "WeakerAccess", "ConstantConditions"})
class BTLEScanRecord {

    private final static Logger logger = new Logger("BTLEScanRecord");

    /**
     * GAP advertising data types.
     */
    private static class AdvertisingDataType {
        // @formatter:off
        final static int FLAGS                    = 0x01; // Flags
        final static int INCOMPLETE_UUIDS_16      = 0x02; // Incomplete List of 16-bit Service Class UUIDs
        final static int COMPLETE_UUIDS_16        = 0x03; // Complete List of 16-bit Service Class UUIDs
        final static int INCOMPLETE_UUIDS_32      = 0x04; // Incomplete List of 32-bit Service Class UUIDs
        final static int COMPLETE_UUIDS_32        = 0x05; // Complete List of 32-bit Service Class UUIDs
        final static int INCOMPLETE_UUIDS_128     = 0x06; // Incomplete List of 128-bit Service Class UUIDs
        final static int COMPLETE_UUIDS_128       = 0x07; // Complete List of 128-bit Service Class UUIDs
        final static int SHORT_LOCAL_NAME         = 0x08; // Shortened Local Name
        final static int COMPLETE_LOCAL_NAME      = 0x09; // Complete Local Name
        final static int MANUFACTURER_SPECIFIC_DATA = 0xFF; // Manufacturer Specific Data
        // @formatter:on
    }

    /**
     * Parse the scan record payload and extract user advertising data from manufacturer specific data packet.
     * <p>
     * Returns null if scan record has no manufacturer specific data.
     *
     * @param scanRecord representing the data from the associated {@link android.bluetooth.le.ScanResult}.
     * @return a {@link BTLEAdvData} with advertisement data decoded from a packet from the manufacturer.
     */
    @Nullable
    public static BTLEAdvData getAdvDataFromScanRecord(@NonNull HardwareConnectorTypes.SensorType sensorType, @NonNull byte[] scanRecord) {

        // Each AD structure is a length byte, then a type byte, then data. The length counts the
        // type byte, so the next structure starts length + 1 bytes later.
        for (int currentPos = 0; currentPos < scanRecord.length; ) {
            final int length = scanRecord[currentPos];
            // A zero length ends parsing. Because bytes are signed, a length above 127 reads as
            // negative and also stops parsing. So does a length byte with no type byte after it.
            if (length <= 0 || currentPos + 1 >= scanRecord.length) {
                // TODO warm for mal-formed advertising packet?
                break;
            }
            final int dataType = scanRecord[currentPos + 1];

            switch (dataType) {
                // The data type byte is signed, so 0xFF reads as -1
                case (byte) AdvertisingDataType.MANUFACTURER_SPECIFIC_DATA:
                    // Arrays.copyOfRange pads with zeros instead of throwing when the end index
                    // runs past the record.
                    byte[] manufacturerData = Arrays.copyOfRange(scanRecord, currentPos + 2, currentPos + 2 + length);
                    // Only the first manufacturer specific structure is decoded. Any later ones
                    // are ignored.
                    return BTLEAdvData.create(sensorType, manufacturerData);
            }
            currentPos += length + 1;
        }
        // Reached when no manufacturer specific structure is found before parsing stops.
        return null;
    }

    /**
     * Parse the scan record payload and extract service UUID codes.
     *
     * @param scanRecord representing the data from the associated {@link android.bluetooth.le.ScanResult}.
     * @return a collection of service UUID codes.
     */
    @NonNull
    public static Collection<Integer> getServiceUuidCodesFromScanRecord(@NonNull byte[] scanRecord) {

        String scanRecordStr = Arrays.toString(scanRecord);
        logger.v("getServiceUuidCodesFromScanRecord", scanRecordStr);

        // A set, so a service code advertised more than once is kept only once.
        Collection<Integer> serviceTypes = new HashSet<>();

        for (int currentPos = 0; currentPos < scanRecord.length; ) {
            final int length = scanRecord[currentPos];
            if (length <= 0 || currentPos + 1 >= scanRecord.length)
                // TODO warm for mal-formed advertising packet?
                break;
            final int dataType = scanRecord[currentPos + 1];

            // -1 marks no code found. A decoded uint16 lies in 0..65535, so it can never equal -1.
            int uuidCode = -1;

            // Only the 16-bit and 128-bit list types are read. All other types contribute no code.
            switch (dataType) {
                case AdvertisingDataType.INCOMPLETE_UUIDS_16:
                case AdvertisingDataType.COMPLETE_UUIDS_16:
                    // Only the first UUID in the list is read. The check ensures both of its bytes
                    // lie within the record.
                    if (currentPos + 3 < scanRecord.length) {
                        uuidCode = Decode.uint16(scanRecord[currentPos + 2], scanRecord[currentPos + 3]);
                    }
                    break;

                case AdvertisingDataType.INCOMPLETE_UUIDS_128:
                case AdvertisingDataType.COMPLETE_UUIDS_128:
                    if (currentPos + 15 < scanRecord.length) {
                        // A 128-bit UUID is sent little-endian, so its 16-bit short code sits in
                        // data bytes 12 and 13, which are record offsets +14 and +15.
                        uuidCode = Decode.uint16(scanRecord[currentPos + 14], scanRecord[currentPos + 15]);
                    }
                    break;
            }

            if (uuidCode != -1) {
                serviceTypes.add(uuidCode);
            }

            currentPos += length + 1;
        }

        return serviceTypes;
    }

    /**
     * Parse the scan record payload and extract the {@link HardwareConnectorTypes.SensorType}.
     *
     * @param scanRecord representing the data from the associated {@link android.bluetooth.le.ScanResult}.
     * @return the sensorType or null.
     */
    @Nullable
    public static HardwareConnectorTypes.SensorType getSensorTypeFromScanRecord(@NonNull byte[] scanRecord) {

        // An empty or unparseable record yields no codes, and therefore a null sensor type.
        Collection<Integer> serviceTypes = getServiceUuidCodesFromScanRecord(scanRecord);

        return getSensorTypeFromServiceUuidCodes(serviceTypes);
    }
    /**
     * Given a standard bluetooth uuid, extract the uuid prefix code that follows the standard dash suffix:
     * <p>
     * EG  "d1980036-2586-7041-692a-8dd20e6c8c10"  would yield 0x0036
     *
     * @param uuid peripheral device supplied ble uuid.
     * @return a unique shortened identifier for services and characteristics.
     */
    private static int getUuidCode(@NonNull UUID uuid) {
        String uuidStr = uuid.toString();
        assert uuidStr != null;
        // Characters 4 to 7 of the canonical string. For example, "d1980036-..." gives "0036",
        // which is 0x36. UUID.toString always gives 36 hex and dash characters, so parsing cannot
        // fail.
        final String uuidPrefixStr = uuidStr.substring(4, 8);
        return Integer.parseInt(uuidPrefixStr, 16);
    }

    /**
     * Parse the set of service uuids and determine the {@link HardwareConnectorTypes.SensorType}.
     *
     * @param uuids service uuids decoded from the associated {@link android.bluetooth.le.ScanResult}.
     * @return the sensorType or null.
     */
    @Nullable
    public static HardwareConnectorTypes.SensorType getSensorTypeFromServiceUuids(@NonNull Collection<ParcelUuid> uuids) {

        // Duplicate codes are harmless because the lookup only uses contains.
        List<Integer> serviceUuidCodes = new ArrayList<>();

        for (ParcelUuid u : uuids) {
            final UUID uuid = u.getUuid();
            assert uuid != null;

            final int uuidCode = getUuidCode(uuid);
            serviceUuidCodes.add(uuidCode);
        }

        return getSensorTypeFromServiceUuidCodes(serviceUuidCodes);
    }

    /**
     * Parse the set of short form UUID codes and determine the {@link HardwareConnectorTypes.SensorType}.
     *
     * @param serviceUuidCodes service uuids decoded from the associated {@link android.bluetooth.le.ScanResult}.
     * @return the sensorType or null.
     */
    @Nullable
    private static HardwareConnectorTypes.SensorType getSensorTypeFromServiceUuidCodes(@NonNull Collection<Integer> serviceUuidCodes) {

        // The first matching service determines the sensor type
        if (serviceUuidCodes.contains(BTLEService.Type.HEARTRATE.getCode())) {
            return HardwareConnectorTypes.SensorType.HEARTRATE;
        } else if (serviceUuidCodes.contains(BTLEService.Type.CYC_SPEED_CADENCE.getCode())) {
            return HardwareConnectorTypes.SensorType.BIKE_SPEED_CADENCE;
        } else if (serviceUuidCodes.contains(BTLEService.Type.CYC_POWER_METER.getCode())) {
            return HardwareConnectorTypes.SensorType.BIKE_POWER;
        } else if (serviceUuidCodes.contains(BTLEService.Type.DISPLAY.getCode())) {
            return HardwareConnectorTypes.SensorType.DISPLAY;
        } else if (serviceUuidCodes.contains(BTLEService.Type.RUN_SPEED_CADENCE.getCode())) {
            return HardwareConnectorTypes.SensorType.FOOTPOD;
        } else if (serviceUuidCodes.contains(BTLEService.Type.BOLT.getCode())) {
            // BOLT support feature flag
            if (Features.isEnabled(16)) {
                return HardwareConnectorTypes.SensorType.BOLT;
            } else {
                // This returns without checking the remaining services. While the flag is off, a
                // device that also lists GYMCONNECT or WAHOO_DFU is not matched.
                return null;
            }
        } else if (serviceUuidCodes.contains(BTLEService.Type.GYMCONNECT.getCode())) {
            return HardwareConnectorTypes.SensorType.FITNESS_EQUIP;
        } else if (serviceUuidCodes.contains(BTLEService.Type.WAHOO_DFU.getCode())) {
            return HardwareConnectorTypes.SensorType.DFU;
        } else {
            // Also reached for an empty collection.
            return null;
        }
    }

}
