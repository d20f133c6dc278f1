/*
 * Decodes the manufacturer-specific bytes of a BLE advertisement into an immutable object holding
 * a manufacturer code and a map of typed values keyed by BTLEAdvDataValue.Type. The static create
 * method is the only way to build one. It reads a 16-bit manufacturer code first. Only for
 * FITNESS_EQUIP sensors does it go on to read an equipment-type byte and a capability-flags byte,
 * which yield three values. Any exception during decoding makes create return null rather than a
 * partial object.
 */
package com.ralrevio.connector.conn.stacks.btle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.conn.stacks.btle.BTLEAdvDataValue.Type;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * Decodes BLE manufacturer specific advertising data found in the BTLEScanRecord AD structures.
 * <p>
 * EVERYTHING CURRENTLY SUPPORTED IS SPECIFIC TO FITNESS_EQUIP.
 */
@SuppressWarnings("WeakerAccess")
public class BTLEAdvData {

    @NonNull
    private final static Logger logger = new Logger("BTLEAdvData");

    /**
     * Bit masks over the fitness capability byte. The 0x02 bit says whether the 0x04 bit carries a
     * value at all.
     */
    private final static int FE_CAP_FLAG_QR                 = 0x01;
    private final static int FE_CAP_FLAG_REPORTS_SOLICITED_STATUS   = 0x02;
    private final static int FE_CAP_FLAG_SOLICITED_STATUS     = 0x04;

    private final int manufacturerId;

    @NonNull
    private final Map<Type, BTLEAdvDataValue> advDataValues;

    private BTLEAdvData(int manufacturerId, @NonNull Map<BTLEAdvDataValue.Type, BTLEAdvDataValue> advDataValues) {
        this.manufacturerId = manufacturerId;
        // The map is built locally in create and only this read-only view is kept, so the contents
        // cannot change after construction.
        this.advDataValues = Collections.unmodifiableMap(advDataValues);
    }

    @Nullable
    public BTLEAdvDataValue getAdvDataValue(@NonNull Type type) {
        return advDataValues.get(type);
    }

    public int getManufacturerId() {
        return manufacturerId;
    }

    public boolean hasAdvDataType(Type advDataValueType) {
        return advDataValues.containsKey(advDataValueType);
    }

    /**
     * Get the data associate with the requested advDataValueType.
     * @param advDataValueType adv data type we are querying
     * @return {@link BTLEAdvDataValue}.
     */
    @Nullable
    public BTLEAdvDataValue getBTLEAdvDataValue(@NonNull Type advDataValueType) {
        // Same lookup as getAdvDataValue; it returns null when the type was not decoded.
        return advDataValues.get(advDataValueType);
    }

    /**
     * @param sensorType type associated with the bluetooth peripheral.
     * @param advData ble advertisement data bytes from the scan.
     * @return {@link BTLEAdvData}, or null if decoding failed.
     */
    @Nullable
    public static BTLEAdvData create(@NonNull HardwareConnectorTypes.SensorType sensorType, @Nullable byte[] advData) {
        try {
            // Stays 0 when advData is null, so a missing payload gives manufacturer 0 and an empty
            // map rather than a null result.
            int manufacturerCode = 0;
            Map<Type, BTLEAdvDataValue> advDataValues = new EnumMap<>(Type.class);

            if (advData != null) {

                Decoder advDataDecoder = new Decoder(advData);
                manufacturerCode = advDataDecoder.uint16();

                // Other sensor types keep only the manufacturer code, with an empty value map.
                if (sensorType == HardwareConnectorTypes.SensorType.FITNESS_EQUIP) {

                    Byte feEquipType = null;
                    Boolean feQrCompatible = null;
                    Boolean feSolicitedAdvertise = null;

                    // The unsigned byte is narrowed to a signed byte, so a raw value of 200 is
                    // stored as -56.
                    feEquipType = (byte) advDataDecoder.uint8();

                    // Narrowing to byte leaves the low bits tested by the masks unchanged.
                    byte feCapabilityFlags = (byte) advDataDecoder.uint8();
                    //noinspection PointlessBitwiseExpression
                    feQrCompatible = (feCapabilityFlags & FE_CAP_FLAG_QR) > 0;

                    // The FE_CAP_FLAG_REPORTS_SOLICITED_STATUS flag determines if the solicited status flag is specified.
                    // If it is not, the associated BTLEAdvDataValue holds null.
                    //
                    if ((feCapabilityFlags & FE_CAP_FLAG_REPORTS_SOLICITED_STATUS) > 0) {
                        // Flags 0x07 give QR true and solicited true. Flags 0x05 give QR true but
                        // solicited null, because the 0x04 bit is ignored without 0x02. Flags 0x00
                        // give QR false and solicited null.
                        feSolicitedAdvertise = (feCapabilityFlags & FE_CAP_FLAG_SOLICITED_STATUS) > 0;
                    }

                    BTLEAdvDataValue feEquipTypeDataValue = new BTLEAdvDataValue(Type.FITNESS_EQUIP_TYPE, feEquipType);
                    logger.v("create", feEquipTypeDataValue);
                    advDataValues.put(Type.FITNESS_EQUIP_TYPE, feEquipTypeDataValue);

                    BTLEAdvDataValue qrCodeDiscoveryAdvDataValue = new BTLEAdvDataValue(Type.FITNESS_EQUIP_QR_CODE_COMPATIBLE, feQrCompatible);
                    logger.v("create", qrCodeDiscoveryAdvDataValue);
                    advDataValues.put(Type.FITNESS_EQUIP_QR_CODE_COMPATIBLE, qrCodeDiscoveryAdvDataValue);

                    BTLEAdvDataValue userAdvertiseDataValue = new BTLEAdvDataValue(Type.FITNESS_EQUIP_SOLICITED_ADVERTISE, feSolicitedAdvertise);
                    logger.v("create", userAdvertiseDataValue);
                    // The solicited entry is put even when its value is null, so hasAdvDataType
                    // returns true for it and callers must check getValue.
                    advDataValues.put(Type.FITNESS_EQUIP_SOLICITED_ADVERTISE, userAdvertiseDataValue);
                }
            }
            return new BTLEAdvData(manufacturerCode, advDataValues);

        } catch (Exception e) {
            logger.e("create Exception", e);
            e.printStackTrace();
            // Callers see only null and cannot tell which decoding step failed.
            return null;
        }
    }

    @Override
    public String toString() {
        // Reports only the number of decoded values, not the values themselves.
        return "BTLEAdvData [ manufacturerId=" + manufacturerId + " advDataValues=" + advDataValues.size() + ']';
    }
}
