/*
 * Wraps a Bluetooth LE device as connection parameters keyed by its hardware address. The address
 * forms the id and is written to JSON, and the JSON constructor rebuilds the device from that
 * stored address through BTAdapter. Product type comes from the name when the name yields one, and
 * otherwise from the sensor type. That product type drives the expected capabilities, looked up in
 * BTLEProductCapabilityLookup, and decides how an ANT id is parsed from the name for
 * asANTConnectionParams. The latest advertisement data sits behind a private lock object, so it
 * can be set and read from different threads.
 */
package com.ralrevio.connector.conn.connections.params;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.android.BTAdapter;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.conn.stacks.btle.BTLEAdvData;

import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

public class BTLEConnectionParams extends ConnectionParams {

    /**
     * Key under which toJson writes the address and the JSON constructor reads it back, so the two
     * must use the same value.
     */
    @SuppressWarnings("SpellCheckingInspection")
    private static final String KEY_BLUETOOTHDEVICE = "bluetoothDevice";

    @NonNull
    private static final Logger LOG = new Logger("BTLEConnectionParams");

    @NonNull
    private final BluetoothDevice mBluetoothDevice;

    /**
     * Holds the advertisement data and also serves as the monitor that guards it.
     */
    private static class AdvDataLock {
        @Nullable
        BTLEAdvData advData;
    }

    @NonNull
    private final AdvDataLock lock = new AdvDataLock();

    public BTLEConnectionParams(@NonNull BluetoothDevice bluetoothDevice,
                                @NonNull SensorType sensorType) {
        // Uses the device's own reported name as the display name.
        this(bluetoothDevice.getName(), bluetoothDevice, sensorType);
    }

    public BTLEConnectionParams(@Nullable String name,
                                @NonNull BluetoothDevice bluetoothDevice,
                                @NonNull SensorType sensorType) {
        super(NetworkType.BTLE, sensorType, name);
        mBluetoothDevice = bluetoothDevice;
    }

    protected BTLEConnectionParams(@NonNull JSONObject jsonObject) throws JSONException {
        super(jsonObject);

        String btAddress = jsonObject.getString(KEY_BLUETOOTHDEVICE);
        if (btAddress == null) {
            btAddress = "";
        }

        // The saved address is turned back into a device object through the default adapter; the
        // asserts state that neither the adapter nor the device is expected to be null.
        BTAdapter btAdapter = BTAdapter.getDefaultAdapter();
        assert btAdapter != null;
        BluetoothDevice remoteDevice = btAdapter.getRemoteDevice(btAddress);
        assert remoteDevice != null;
        mBluetoothDevice = remoteDevice;
    }

    /**
     * Equal only when the superclass fields match, the runtime classes are identical and the
     * wrapped devices are equal, so an instance of a subclass never equals an instance of this
     * class.
     */
    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        BTLEConnectionParams other = (BTLEConnectionParams) obj;
        if (!mBluetoothDevice.equals(other.mBluetoothDevice))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Mixes in the same device field that equals compares, which keeps hashCode consistent
        // with equals.
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + mBluetoothDevice.hashCode();
        return result;
    }

    @Override
    public String toString() {
        String btAddr;

        // Reading the address is guarded so that toString never throws; "ERR" stands in for the
        // address on any failure.
        try {
            btAddr = mBluetoothDevice.getAddress();
        } catch (Exception e) {
            e.printStackTrace();
            btAddr = "ERR";
        }

        return "BTLEConnectionParams [" + super.toString() +
                " " + btAddr + "]";
    }

    @Override
    protected @NonNull JSONObject toJson() throws JSONException {
        JSONObject jsonObject = super.toJson();

        jsonObject.put(KEY_BLUETOOTHDEVICE, mBluetoothDevice.getAddress());

        return jsonObject;
    }

    // BTLEConnectionParams

    @NonNull
    public BluetoothDevice getBluetoothDevice() {
        return mBluetoothDevice;
    }

    @Nullable
    public BTLEAdvData getBTLEAdvData() {
        // Stays null until setAdvData has been called at least once.
        synchronized (lock) {
            return lock.advData;
        }
    }

    public void setAdvData(@NonNull BTLEAdvData advData) {
        LOG.v("setAdvData", advData);
        synchronized (lock) {
            lock.advData = advData;
        }
    }

    @Override
    @NonNull
    protected Collection<CapabilityType> getExpectedCapabilities() {
        return BTLEProductCapabilityLookup.getCapabilities(getProductType());
    }

    @Override
    @NonNull
    public String getId() {
        return "BTLE-" + mBluetoothDevice.getAddress();
    }

    /**
     * Parses an ANT id out of the name's last space- or underscore-separated token, and returns -1
     * when no id can be found.
     */
    @Override
    public int getAntId() {
        try {
            int rv = -1;
            String name = getName();
            // For example, a name ending in "_1A2B" gives the last token "1A2B".
            String[] els = name.split("[ _]");
            String lastEl = els[els.length - 1];
            switch (getProductType()) {
                case STAGES_POWER:
                case _2INPOWER:
                case POWER2MAX_NG:
                case TACX_NEO:
                    // These four types carry a decimal id, so a name ending in " 12345" yields
                    // 12345.
                    rv = Integer.parseInt(lastEl);
                    break;

                case ASSIOMA_PM:
                    // Every character except digits and dots is dropped; if a dot survives,
                    // parseInt throws and the catch below returns -1.
                    String antIdStr = name.replaceAll("[^\\d.]", ""); // Strip all but digits and dots
                    rv = Integer.parseInt(antIdStr);
                    break;

                default:
                    // Only a token of exactly four hex digits qualifies; "1A2B" parses as 0x1A2B =
                    // 6699, while a token like "12ABC" leaves rv at -1.
                    if (lastEl.matches("[0-9a-fA-F]{4}$")) {
                        rv = Integer.parseInt(lastEl, 16);
                    }
                    break;
            }

            return rv;
        } catch (NumberFormatException e) {
            LOG.e("getAntId NumberFormatException", e);
            e.printStackTrace();
        }

        return -1;
    }

    @Override
    @NonNull
    public ProductType getProductType() {
        // The name-based lookup wins whenever it returns a value, and the sensor-type fallback is
        // used only when it returns null.
        final ProductType productTypeFromName = getProductTypeFromName();
        if (productTypeFromName != null) {
            // prefer narrow ProductType from name over a broad ProductType from SensorType
            return productTypeFromName;
        }
        return getProductTypeFromSensorType();
    }

    @Nullable
    public ANTConnectionParams asANTConnectionParams() {
        // A result of -1 means no ANT id could be read from the name, so no ANT counterpart can be
        // built.
        int antId = getAntId();
        if (antId == -1) {
            return null;
        }

        SensorType sensorType = getSensorType();
        LOG.e("asANTConnectionParams", this, sensorType);
        // The sensor type is adjusted for the product type before it is mapped; null is returned
        // when no ANT sensor type matches.
        sensorType = fixSensorType(sensorType, getProductType());
        ANTSensorType antSensorType = ANTSensorType.fromSensorType(sensorType);
        if (antSensorType == null) {
            return null;
        }

        // 0 is the transmission type wildcard
        return new ANTSensorConnectionParams(antId, 0, getName(), antSensorType, sensorType);
    }
}
