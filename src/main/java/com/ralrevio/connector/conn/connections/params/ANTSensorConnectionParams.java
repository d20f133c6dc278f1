/*
 * Describes one ANT sensor connection, made up of the ANT sensor type, device number and
 * transmission type, and round-trips it through JSON. The public constructor builds it directly
 * and takes the network type from the ANT sensor type. The protected constructor reads the
 * superclass fields and then these three keys from saved JSON, defaulting the transmission type to
 * the wildcard when it is absent. The id, product type and expected capabilities are derived from
 * the sensor type and device number. The transmission type is used only to pick a different
 * product type for bike-power sensors.
 */
package com.ralrevio.connector.conn.connections.params;

import androidx.annotation.NonNull;

import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.capabilities.Capability;

import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

public class ANTSensorConnectionParams extends ANTConnectionParams {

    // **********************************************************************
    // CONSTS
    public static final int TRANSMISSION_TYPE_WILDCARD = 0;

    /**
     * Matched in isLikelyKickr together with the bike-power generic product type.
     */
    private static final int KICKR_TRANSMISSION_TYPE = 0xA5;

    // **********************************************************************
    // KEYS
    private static final String KEY_ANT_SENSOR_TYPE_ID = "antSensorTypeSerialized";
    private static final String KEY_DEVICE_NUMBER = "deviceNumber";
    private static final String KEY_TRANSMISSION_TYPE = "transmissionType";

    // **********************************************************************
    // FIELDS
    @NonNull
    private final ANTSensorType mAntSensorType;
    private final int mDeviceNumber;
    private final int mTransmissionType;

    // **********************************************************************
    // CONSTRUCTOR
    public ANTSensorConnectionParams(int deviceNumber, int transmissionType, @NonNull String name,
            @NonNull ANTSensorType antSensorType, @NonNull HardwareConnectorTypes.SensorType sensorType) {
        // The network type is never supplied by the caller; it always comes from
        // antSensorType.getNetworkType().
        super(antSensorType.getNetworkType(), sensorType, name, AntConnectionType.SENSOR);

        mAntSensorType = antSensorType;
        mDeviceNumber = deviceNumber;
        mTransmissionType = transmissionType;
    }

    protected ANTSensorConnectionParams(@NonNull AntConnectionType antConnectionType, @NonNull JSONObject json) throws JSONException {
        super(antConnectionType, json);

        String antSensorTypeKey = json.getString(KEY_ANT_SENSOR_TYPE_ID);
        // The assert only runs when assertions are enabled, and getString already throws when the
        // key is missing.
        assert (antSensorTypeKey != null);

        ANTSensorType antSensorType = ANTSensorType.fromKey(antSensorTypeKey);

        if (antSensorType == null) {
            throw new JSONException("Invalid antSensorTypeKey " + antSensorTypeKey);
        }

        mAntSensorType = antSensorType;
        // Unlike the transmission type, the device number is required: getInt throws if it is
        // missing or cannot be read as an int.
        mDeviceNumber = json.getInt(KEY_DEVICE_NUMBER);

        int transmissionType = TRANSMISSION_TYPE_WILDCARD;
        // A missing or unreadable transmissionType is swallowed and leaves the wildcard 0 in
        // place, so such JSON still loads.
        try {
            transmissionType = json.getInt(KEY_TRANSMISSION_TYPE);
        } catch (JSONException ignored) { // ignore
        }

        mTransmissionType = transmissionType;
    }

    // **********************************************************************
    // OVERRIDE ConnectionParams

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        ANTSensorConnectionParams other = (ANTSensorConnectionParams) obj;
        // The transmission type is not compared, so two params that differ only in it are equal;
        // hashCode leaves it out as well.
        if (mAntSensorType != other.mAntSensorType)
            return false;
        if (mDeviceNumber != other.mDeviceNumber)
            return false;
        return true;
    }

    @NonNull
    public ANTSensorType getANTSensorType() {
        return mAntSensorType;
    }

    @Override
    public int getAntId() {
        // The ANT id is simply the device number.
        return getDeviceNumber();
    }

    public @NonNull ANTSensorType getAntSensorType() {
        return mAntSensorType;
    }

    public int getDeviceNumber() {
        return mDeviceNumber;
    }

    @Override
    @NonNull
    public String getId() {
        // For example, a network key "N", a sensor key "S" and device 4660 give "N-S-4660". Like
        // equals, the id ignores the transmission type.
        return getNetworkType().getKey() + "-" + mAntSensorType.getKey() + "-" + getDeviceNumber();
    }

    @Override
    @NonNull
    public ProductType getProductType() {
        // Both conditions in isLikelyKickr must hold. A sensor with the 0xA5 transmission type
        // whose generic type is not bike power keeps its generic product type.
        if (isLikelyKickr()) {
            return ProductType.WAHOO_KICKR;
        } else {
            return mAntSensorType.getGenericProductType();
        }
    }

    public int getTransmissionType() {
        return mTransmissionType;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + mAntSensorType.hashCode();
        result = prime * result + mDeviceNumber;
        return result;
    }

    @Override
    public String toString() {
        // Shows only the ANT fields, including the transmission type, not the superclass name or
        // network type.
        return "ANTSensorConnectionParams [" + mAntSensorType + ":" + mDeviceNumber + " " + "trans=" + mTransmissionType + "]";
    }

    // **********************************************************************
    // OVERRIDE ConnectionParams

    @Override
    @NonNull
    protected Collection<Capability.CapabilityType> getExpectedCapabilities() {
        return mAntSensorType.getExpectedCapabilities();
    }

    @Override
    @NonNull
    protected JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();

        json.put(KEY_ANT_SENSOR_TYPE_ID, mAntSensorType.getKey());
        json.put(KEY_DEVICE_NUMBER, mDeviceNumber);
        // Written even when it is the wildcard, so a reloaded instance gets the same value back.
        json.put(KEY_TRANSMISSION_TYPE, mTransmissionType);

        return json;
    }

    // **********************************************************************
    // PRIVATE
    private boolean isLikelyKickr() {
        // Compares against the sensor type's generic product type, not getProductType(), which
        // would call back into this method.
        return mTransmissionType == KICKR_TRANSMISSION_TYPE && mAntSensorType.getGenericProductType() == ProductType.GENERIC_BIKE_POWER;
    }
}
