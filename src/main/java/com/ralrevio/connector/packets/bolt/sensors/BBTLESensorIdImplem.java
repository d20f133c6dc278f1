/*
 * Value object identifying a Bluetooth LE sensor by two strings, machAddress and advertisingName,
 * and exposed through BoltSensor.BBTLESensorId. Equality and hashing cover both strings, so two
 * ids with the same address but different names are distinct.
 */
package com.ralrevio.connector.packets.bolt.sensors;

import androidx.annotation.NonNull;

import com.ralrevio.connector.capabilities.bolt.BoltSensor;

public class BBTLESensorIdImplem implements BoltSensor.BBTLESensorId {

    @NonNull
    private final String machAddress;

    @NonNull
    private final String advertisingName;

    public BBTLESensorIdImplem(@NonNull String machAddress, @NonNull String advertisingName) {
        this.machAddress = machAddress;
        this.advertisingName = advertisingName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BBTLESensorIdImplem that = (BBTLESensorIdImplem) o;

        // Strings are compared by content with String.equals; both fields are declared non-null,
        // so there is no null check here.
        if (!machAddress.equals(that.machAddress)) return false;
        //noinspection SimplifiableIfStatement
        if (!advertisingName.equals(that.advertisingName)) return false;

        return true;
    }

    @NonNull
    @Override
    public String getAdvertisingName() {
        return advertisingName;
    }

    @NonNull
    @Override
    public String getMachAddress() {
        return machAddress;
    }

    @Override
    public int hashCode() {
        // Uses the same 31-multiplier scheme over the two strings that equals compares.
        int result = machAddress.hashCode();
        result = 31 * result + advertisingName.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "BBTLESensorIdImplem [" + machAddress + ' ' + advertisingName + ']';
    }
}
