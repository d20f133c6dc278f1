package com.ralrevio.connector.conn.connections.params;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.capabilities.Capability;

import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Information for accessing, connecting to, and communicating with a sensor via either ANT+, BTLE, or SIM (simulated) connection.
 * <ul>
 * <li>Support the capability to be serialized to a String.</li>
 * <li>Hold mutable properties such as name, RSSI etc.
 * </ul>
 */
public abstract class ConnectionParams {

    /**
     * Tag for the shared logger used by serialize, setRssi and deserialize.
     */
    private final static Logger LOG = new Logger("ConnectionParams");

    private final HardwareConnectorTypes.NetworkType mNetworkType; // The type of connection (SIM, BTLE, ANT)

    protected final HardwareConnectorTypes.SensorType mSensorType; // The sensor type this sensor is feeding data for ( Display, Heartrate, Bike_Speed_Cadence )

    /**
     * Value reported by getRssi until a measurement has been set.
     */
    public static final int RSSI_UNKNOWN = 0;

    // Mutable properties, guarded by synchronizing on the instance
    private static class ParamsState {
        String deviceName;
        RssiMeasurement rssiMeasurement = new RssiMeasurement();
    }

    /**
     * Both fields are read and replaced only inside synchronized (mState). The measurement is
     * swapped for a new immutable object rather than changed in place, so a caller holding an old
     * one keeps a matching rssi and time pair.
     */
    private final ParamsState mState = new ParamsState();

    protected ConnectionParams(HardwareConnectorTypes.NetworkType networkType, HardwareConnectorTypes.SensorType sensorType, final String deviceName) {
        // Both types are required, because equals, hashCode and toJson use them without further
        // checks.
        if (networkType == null) {
            throw new AssertionError("NetworkType cannot be null");
        }

        if (sensorType == null) {
            throw new AssertionError("SensorType cannot be null");
        }

        mNetworkType = networkType;
        mSensorType = sensorType;

        // A null name is stored as an empty string, so getName never returns null for objects
        // built here.
        if (deviceName != null) {
            mState.deviceName = deviceName;
        } else {
            mState.deviceName = "";
        }
    }

    /**
     * Reads the keys written by toJson. A missing key throws JSONException and an unknown enum
     * name throws IllegalArgumentException from valueOf; deserialize turns both into null.
     */
    protected ConnectionParams(JSONObject json) throws JSONException {
        final String networkTypeName = json.getString("networkType");
        mNetworkType = HardwareConnectorTypes.NetworkType.valueOf(networkTypeName);

        final String sensorTypeName = json.getString("sensorType");
        mSensorType = HardwareConnectorTypes.SensorType.valueOf(sensorTypeName);

        mState.deviceName = json.getString("deviceName");
    }

    /**
     * Equality looks only at network and sensor type. Name and RSSI are left out, so changing them
     * does not alter equality or the hash. Subclasses compare their own fields on top of this.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ConnectionParams other = (ConnectionParams) obj;
        if (mNetworkType != other.mNetworkType) {
            return false;
        }
        if (mSensorType != other.mSensorType) {
            return false;
        }
        return true;
    }

    /**
     * @return a collection of Capabilities this ConnectionParam can support
     */
    public abstract Collection<Capability.CapabilityType> getCapabilities();

    /**
     * @return the id of the connection param (btle mac, ant id etc)
     */
    public abstract String getId();

    /**
     * @return the ANT or BTLE sensor manufacturer
     */
    public abstract String getManufacturer();

    /**
     * @return the sensor name e.g. "RFLKT"
     */
    public final String getName() {
        synchronized (mState) {
            return mState.deviceName;
        }
    }

    /**
     * @return the network type
     */
    public final HardwareConnectorTypes.NetworkType getNetworkType() {
        return mNetworkType;
    }

    /**
     * Return what a user might consider to be the sensor "type" or "model" (e.g. RFLKT+, TICKR X etc).
     */
    public abstract ProductType getProductType();

    /**
     * @return the current rssi
     */
    public final int getRssi() {
        synchronized (mState) {
            return mState.rssiMeasurement.getRssi();
        }
    }

    /**
     * [INTERNAL USE ONLY] Use {@link #getRssi()} unless you really need to know the age.
     *
     * @return the current RssiMeasurement
     */
    public final RssiMeasurement getRssiMeasurement() {
        // RssiMeasurement has only final fields and setRssi replaces it, so the returned object
        // never changes after it is handed out.
        synchronized (mState) {
            return mState.rssiMeasurement;
        }
    }

    /**
     * @return the sensor type this sensor is feeding data for ( Display, Heartrate, Bike_Speed_Cadence )
     */
    public final HardwareConnectorTypes.SensorType getSensorType() {
        return mSensorType;
    }

    /**
     * @return true if the connection supports a capability type
     */
    public final boolean hasCapability(Capability.CapabilityType capabilityType) {
        return getCapabilities().contains(capabilityType);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mNetworkType == null) ? 0 : mNetworkType.hashCode());
        result = prime * result + ((mSensorType == null) ? 0 : mSensorType.hashCode());
        return result;
    }

    /**
     * Serialize to a String
     */
    public final String serialize() {
        try {
            // Only JSONException is caught; it is logged and null is returned.
            final JSONObject json = toJson();
            final String serialized = json.toString();
            LOG.i("serialize", serialized);
            return serialized;
        } catch (JSONException e) {
            LOG.es("serialize", e.getMessage());
            return null;
        }
    }

    /**
     * [INTERNAL USE ONLY] Update the current rssi measurement
     */
    public final void setRssi(int rssi) {
        LOG.v("setRssi", rssi);

        synchronized (mState) {
            // The new measurement is stamped with the current time, so getAgeMs starts again from
            // zero.
            mState.rssiMeasurement = new RssiMeasurement(rssi);
        }
    }

    /**
     * Subclasses call super.toJson() and add their own keys. These three keys must stay in step
     * with the JSON constructor.
     */
    protected JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("networkType", getNetworkType().name());
        json.put("sensorType", getSensorType().name());
        json.put("deviceName", getName());
        return json;
    }

    public static class RssiMeasurement {
        private final int rssi;
        private final long measurementTimeMs;

        public RssiMeasurement() {
            this(RSSI_UNKNOWN);
        }

        public RssiMeasurement(int rssi) {
            this(rssi, System.currentTimeMillis());
        }

        public RssiMeasurement(int rssi, long measurementTime) {
            this.rssi = rssi;
            this.measurementTimeMs = measurementTime;
        }

        /**
         * Based on wall-clock time, so a clock change can make the age jump or go negative.
         */
        public long getAgeMs() {
            return System.currentTimeMillis() - measurementTimeMs;
        }

        public int getRssi() {
            return rssi;
        }
    }

    // DESERIALIZATION ////////////////////////////////////////////////////////////////////////////////////////////////////////

    public static final ConnectionParams fromString(String serialized) {
        return deserialize(serialized);
    }

    /**
     * @return the ConnectionParams that was previously serialized to a String
     */
    public static final ConnectionParams deserialize(String serialized) {
        // Any Exception yields null, including malformed JSON, a missing key or an unknown network
        // type name. The AssertionError in the default branch is an Error, not an Exception, so it
        // is not caught here.
        try {
            final JSONObject json = new JSONObject(serialized);
            final String networkTypeName = json.getString("networkType");
            final HardwareConnectorTypes.NetworkType networkType = HardwareConnectorTypes.NetworkType.valueOf(networkTypeName);
            switch (networkType) {
            // ANT is built through a factory rather than a constructor. Each branch must match the
            // subclass whose toJson wrote the string.
            case ANT:
                return ANTConnectionParams.create(json);
            case BTLE:
                return new BTLEConnectionParams(json);
            case SIM:
                return new SIMConnectionParams(json);
            default:
                throw new AssertionError(networkType.name());
            }
        } catch (Exception e) {
            LOG.es("deserialize", e.getMessage());
            return null;
        }
    }
}
