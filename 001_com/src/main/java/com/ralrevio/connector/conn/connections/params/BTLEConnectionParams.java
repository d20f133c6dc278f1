/*
 * Identifies a Bluetooth LE sensor by its BluetoothDevice, with the network type fixed to BTLE.
 * The device address forms both the id and the persisted JSON value, and the JSON constructor
 * rebuilds the device from that address through the default adapter. The product type is inferred
 * from the name, falling back to the sensor type, and it selects the capability set from
 * BTLEProductCapabilityLookup.
 */
package com.ralrevio.connector.conn.connections.params;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.capabilities.Capability;

import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

public class BTLEConnectionParams extends ConnectionParams {
    private static final Logger logger = new Logger("BTLEConnectionParams");

    private final BluetoothDevice bluetoothDevice;

    public BTLEConnectionParams(BluetoothDevice bluetoothDevice, HardwareConnectorTypes.SensorType sensorType) {
        // Uses the device's own name, which Android may report as null.
        this(bluetoothDevice.getName(), bluetoothDevice, sensorType);
    }

    public BTLEConnectionParams(String name, BluetoothDevice bluetoothDevice, HardwareConnectorTypes.SensorType sensorType) {
        super(HardwareConnectorTypes.NetworkType.BTLE, sensorType, name);
        // Java requires the super call first, so the null check can only follow it.
        if (bluetoothDevice == null) {
            throw new AssertionError("BluetoothDevice cannot be null");
        }
        this.bluetoothDevice = bluetoothDevice;
    }

    protected BTLEConnectionParams(JSONObject json) throws JSONException {
        super(json);
        final String bluetoothDeviceAddress = json.getString("bluetoothDevice");
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // getRemoteDevice throws IllegalArgumentException when the stored address is malformed.
        bluetoothDevice = bluetoothAdapter.getRemoteDevice(bluetoothDeviceAddress);
        if (bluetoothDevice == null) {
            throw new AssertionError("BluetoothDevice cannot be null");
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        BTLEConnectionParams other = (BTLEConnectionParams) obj;
        if (bluetoothDevice == null) {
            if (other.bluetoothDevice != null) {
                return false;
            }
        } else if (!bluetoothDevice.equals(other.bluetoothDevice)) {
            return false;
        }
        return true;
    }

    public BluetoothDevice getBluetoothDevice() {
        return this.bluetoothDevice;
    }

    /**
     * @return which of the enumerated {@link Capability.CapabilityType}s this sensor / connection provides.
     */
    @Override
    public Collection<Capability.CapabilityType> getCapabilities() {
        // Resolved on every call through the product type, so a product type that the lookup
        // rejects surfaces here as an AssertionError.
        return BTLEProductCapabilityLookup.getCapabilities(getProductType());
    }

    @Override
    public String getId() {
        // Only the device address is used, so the id stays the same when the name changes.
        return "BTLE-" + bluetoothDevice.getAddress();
    }

    @Override
    public String getManufacturer() {
        return null;
    }

    @Override
    public ProductType getProductType() {
        // A match on the name wins; otherwise the inherited sensor type decides.
        ProductType pt = ProductType.fromName(getName());
        if (pt == null) {
            pt = ProductType.fromSensorType1(mSensorType);
        }
        return pt;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result
                + ((bluetoothDevice == null) ? 0 : bluetoothDevice.hashCode());
        return result;
    }

    @Override
    public String toString() {
        try {
            // Exceptions from the device getters are caught so that printing the object cannot
            // fail.
            return "BTLEConnectionParams [name=" + bluetoothDevice.getName() + ", addr=" +
                    bluetoothDevice.getAddress() + "]";
        } catch (Exception e) {
            e.printStackTrace();
            return "BTLEConnectionParams [error]";
        }
    }

    @Override
    protected JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        // Stores only the address, under the key the JSON constructor reads.
        json.put("bluetoothDevice", bluetoothDevice.getAddress());
        return json;
    }

}
