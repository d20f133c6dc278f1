/*
 * Immutable snapshot of one sensor's status, returned to callers through BoltSensor.BSensorStatus.
 * It holds the sensor id, product type, connection state, paired and available flags, signal
 * strength, the version and serial strings, and the ANT and BTLE ids linked to the sensor. Every
 * value is set once in the constructor and read back unchanged, except the two id lists, which the
 * getters return as copies.
 */
package com.ralrevio.connector.packets.bolt.sensors;

import androidx.annotation.NonNull;

import com.ralrevio.common.log.ToString;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.capabilities.bolt.BoltSensor;
import com.ralrevio.connector.conn.connections.params.ProductType;

import java.util.ArrayList;
import java.util.List;

public class BSensorStatusImplem implements BoltSensor.BSensorStatus {

    private final int sensorId;

    @NonNull
    private final ProductType productType;

    @NonNull
    private final HardwareConnectorEnums.SensorConnectionState state;

    private final boolean paired;

    private final boolean avail;

    /**
     * Signal strength; toString prints it followed by a dBm suffix.
     */
    private final int rssi;

    @NonNull
    private final String hardwareVersion;

    @NonNull
    private final String firmwareVersion;

    @NonNull
    private final String serialNumber;

    /**
     * Holds the list reference passed to the constructor, so later changes made through that
     * reference by the constructor's caller show up here; the getters never hand this reference
     * out.
     */
    @NonNull
    private final List<BoltSensor.BANTSensorId> antSensorIds;

    @NonNull
    private final List<BoltSensor.BBTLESensorId> btleSensorIds;

    public BSensorStatusImplem(int sensorId, @NonNull ProductType productType, @NonNull HardwareConnectorEnums.SensorConnectionState state, boolean paired, boolean avail, int rssi, @NonNull String hardwareVersion, @NonNull String firmwareVersion, @NonNull String serialNumber, @NonNull List<BoltSensor.BANTSensorId> antSensorIds, @NonNull List<BoltSensor.BBTLESensorId> btleSensorIds) {
        this.sensorId = sensorId;
        this.productType = productType;
        this.state = state;
        this.paired = paired;
        this.avail = avail;
        this.rssi = rssi;
        this.hardwareVersion = hardwareVersion;
        this.firmwareVersion = firmwareVersion;
        this.serialNumber = serialNumber;
        this.antSensorIds = antSensorIds;
        this.btleSensorIds = btleSensorIds;
    }

    @NonNull
    @Override
    public List<BoltSensor.BANTSensorId> getBANTSensorIds() {
        // Returns a fresh ArrayList on each call, so callers can add or remove entries without
        // touching this status or other callers' copies. The id objects themselves are shared.
        return new ArrayList<>(antSensorIds);
    }

    @NonNull
    @Override
    public List<BoltSensor.BBTLESensorId> getBBTLESensorIds() {
        return new ArrayList<>(btleSensorIds);
    }

    @NonNull
    @Override
    public HardwareConnectorEnums.SensorConnectionState getConnectionState() {
        return state;
    }

    @NonNull
    @Override
    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    @NonNull
    @Override
    public String getHardwareVersion() {
        return hardwareVersion;
    }

    @NonNull
    @Override
    public ProductType getProductType() {
        return productType;
    }

    @Override
    public int getRssi() {
        return rssi;
    }

    @Override
    public int getSensorId() {
        return sensorId;
    }

    @NonNull
    @Override
    public String getSerialNumber() {
        return serialNumber;
    }

    @Override
    public boolean isAvailable() {
        return avail;
    }

    @Override
    public boolean isPaired() {
        return paired;
    }

    @Override
    public String toString() {
        // Fields are separated by single spaces, and the two id lists are rendered through
        // ToString.collection.
        return "BSensorStatusImplem [" + sensorId + ' ' + productType + ' ' + rssi + "dBm " + state + ' ' + "paired=" + paired + ' ' + "avail=" + avail + ' ' + "fw=" + firmwareVersion + ' ' + "hw=" + hardwareVersion + ' ' + "ant=" + ToString.collection(antSensorIds) + ' ' + "btle=" + ToString.collection(btleSensorIds) + ']';
    }
}
