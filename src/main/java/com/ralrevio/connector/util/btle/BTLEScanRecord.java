package com.ralrevio.connector.util.btle;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.conn.devices.btle.BTLEService;

import java.util.Collection;
import java.util.HashSet;

/**
 * Utility class for decoding BLE (scan) records.
 * @see BluetoothAdapter.LeScanCallback
 */
public class BTLEScanRecord {
    
    private static final Logger     LOG  = new Logger("BTLEScanRecord");
    
    /**
     * Parses a scan record for service UUIDs
     * @param scanRecord
     * @return The set of BTLEService.Type
     */
    public static Collection<BTLEService.Type> getServicesFromScanRecord(byte[] scanRecord) {
        // The record is a sequence of structures, each a length byte followed by a type byte and
        // length-1 data bytes.
        Collection<BTLEService.Type> advertisedServices = new HashSet<BTLEService.Type>();
        
        int pos = 0;
        while (pos < scanRecord.length) {
            // The byte is signed, so lengths above 127 read as negative. Those stop parsing, as
            // does the zero length that marks the padded tail.
            int length = scanRecord[pos];
            // Also stops when there is no room left for a type byte.
            if (length <= 0 || pos + 1 >= scanRecord.length)
                break;
            int type = scanRecord[pos + 1];

            // -1 means this structure yielded no usable UUID.
            int serviceUuid = -1;

            switch (type) {
            case 0x02: // Incomplete list of 16-bit Service UUIDs.
            case 0x03: // Complete list of 16-bit Service UUIDs.
                // Only the first UUID of each list is read. Further UUIDs in the same structure
                // are skipped.
                if (length >= 3 && pos + 3 < scanRecord.length) {
                    serviceUuid = Decode.uint16(scanRecord[pos + 2], scanRecord[pos + 3]);
                }
                break;
            case 0x06: // Incomplete list of 128-bit Service UUIDs.
            case 0x07: // Complete list of 128-bit Service UUIDs.
                // 16-bit value taken from bytes 12-13 of the 128-bit UUID
                if (length >= 17 && pos + 15 < scanRecord.length) {
                    // Data starts at pos+2, so pos+14 and pos+15 are UUID bytes 12 and 13. Length
                    // 17 covers the type byte plus the 16 UUID bytes.
                    serviceUuid = Decode.uint16(scanRecord[pos + 14], scanRecord[pos + 15]);
                }
                break;
            }

            if (serviceUuid != -1) {
                BTLEService.Type btleServiceType = BTLEService.Type.fromCode(serviceUuid);
                if (btleServiceType != null) {
                    advertisedServices.add(btleServiceType);
                } else {
                    LOG.v("getServicesFromScanRecord unrecognized service uuid", serviceUuid);
                }
            }

            // Skips the data plus the length byte itself. For example, length 3 at pos 0 moves to
            // pos 4.
            pos += length + 1;
        }
        
        return advertisedServices;
    }
     
    /**
     * Parses a scan record for a sensor type.
     * Inspects the service UUIDs
     * @param scanRecord
     * @return The sensor type, or null if no known service was found
     */
    public static HardwareConnectorTypes.SensorType getSensorTypeFromScanRecord(byte[] scanRecord) {
        
        HardwareConnectorTypes.SensorType sensorType = null;
        
        Collection<BTLEService.Type> advertisedServices = getServicesFromScanRecord(scanRecord);
        
        // When several services are advertised, the first match in this order wins. Heart rate
        // takes precedence over everything else.
        if (advertisedServices.contains(BTLEService.Type.HEARTRATE)) {
            sensorType = HardwareConnectorTypes.SensorType.HEARTRATE;
        } else if (advertisedServices.contains(BTLEService.Type.CYC_SPEED_CADENCE)) {
            sensorType = HardwareConnectorTypes.SensorType.BIKE_SPEED_CADENCE;
        } else if (advertisedServices.contains(BTLEService.Type.CYC_POWER_METER)) {
            sensorType = HardwareConnectorTypes.SensorType.BIKE_POWER;
        } else if (advertisedServices.contains(BTLEService.Type.DISPLAY)) {
            sensorType = HardwareConnectorTypes.SensorType.DISPLAY;
        } else if (advertisedServices.contains(BTLEService.Type.RUN_SPEED_CADENCE)) {
            sensorType = HardwareConnectorTypes.SensorType.FOOTPOD;
        }
        
        return sensorType;
    }

}
