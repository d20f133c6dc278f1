/*
 * Value object identifying an ANT sensor by its sensor type and device number, exposed through
 * BoltSensor.BANTSensorId; equals and hashCode both use exactly these two fields, so instances
 * work as keys in hash-based sets and maps.
 */
package com.ralrevio.connector.packets.bolt.sensors;

import androidx.annotation.NonNull;

import com.ralrevio.connector.capabilities.bolt.BoltSensor;
import com.ralrevio.connector.conn.connections.params.ANTSensorType;

public class BANTSensorIdImplem implements BoltSensor.BANTSensorId {

    @NonNull
    private final ANTSensorType mANTSensorType;

    private final int mDeviceNumber;

    public BANTSensorIdImplem(@NonNull ANTSensorType antSensorType, int deviceNumber) {
        mANTSensorType = antSensorType;
        mDeviceNumber = deviceNumber;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BANTSensorIdImplem that = (BANTSensorIdImplem) o;

        // Both fields must match for equality; the sensor type is compared with ==, by identity,
        // not with equals.
        if (mDeviceNumber != that.mDeviceNumber) return false;
        //noinspection SimplifiableIfStatement
        if (mANTSensorType != that.mANTSensorType) return false;

        return true;
    }

    @Override
    @NonNull
    public ANTSensorType getANTSensorType() {
        return mANTSensorType;
    }

    @Override
    public int getDeviceNumber() {
        return mDeviceNumber;
    }

    @Override
    public int hashCode() {
        // Combines the same two fields that equals checks with the usual 31 multiplier, which
        // keeps hashCode consistent with equals.
        int result = mANTSensorType.hashCode();
        result = 31 * result + mDeviceNumber;
        return result;
    }

    @Override
    public String toString() {
        return "BANTSensorIdImplem [" + mANTSensorType + ":" + mDeviceNumber + ']';
    }
}
