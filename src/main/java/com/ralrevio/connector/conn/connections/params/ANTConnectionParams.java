/*
 * Holds the ANT-specific part of connection parameters on top of ConnectionParams and restores
 * them from JSON. The abstract base records which ANT connection type a parameter set belongs to.
 * It writes that type's key into the JSON the superclass builds, and it includes the type in
 * equality and hashing. On load, create reads that key and maps it back to a type. It then calls
 * the matching subclass constructor, which passes the same JSON up to the superclass, and sends
 * the result through a migration step that may rebuild it. SENSOR is the only type, so every
 * loaded instance is an ANTSensorConnectionParams.
 */
package com.ralrevio.connector.conn.connections.params;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.connector.HardwareConnectorTypes;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ANTConnectionParams extends ConnectionParams {

    // **********************************************************************
    // ENUM
    public static enum AntConnectionType {

        /**
         * The string "SENSOR" is what gets stored under antConnectionTypeId, so changing it would
         * make JSON saved with the old value fail in create with an invalid-id JSONException.
         */
        SENSOR("SENSOR");

        @NonNull
        public static final AntConnectionType VALUES[] = values();

        @NonNull
        private final String key;

        private AntConnectionType(@NonNull String key) {
            this.key = key;
        }

        @NonNull
        public String getKey() {
            return key;
        }

        @Nullable
        public static AntConnectionType fromKey(@NonNull String key) {
            // Linear, case-sensitive exact match on the stored key; an unknown key falls through
            // to null, which create turns into a JSONException.
            for (AntConnectionType antConnectionType : VALUES) {
                if (antConnectionType.getKey().equals(key)) {
                    return antConnectionType;
                }
            }

            return null;
        }
    }

    // **********************************************************************
    // KEYS
    private static final String KEY_ANT_CONNECTION_TYPE_ID = "antConnectionTypeId";

    // **********************************************************************
    // FIELDS
    @NonNull
    private final AntConnectionType mAntConnectionType;

    // **********************************************************************
    // CONSTRUCTOR
    protected ANTConnectionParams(@NonNull AntConnectionType antConnectionType, @NonNull JSONObject json) throws JSONException {
        // The superclass reads its own fields from the same json; this constructor only stores the
        // type that create has already decoded from it.
        super(json);

        mAntConnectionType = antConnectionType;
    }

    protected ANTConnectionParams(@NonNull HardwareConnectorTypes.NetworkType networkType,
            @NonNull HardwareConnectorTypes.SensorType sensorType, @NonNull String name,
            @NonNull AntConnectionType antConnectionType) {
        super(networkType, sensorType, name);

        mAntConnectionType = antConnectionType;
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
        ANTConnectionParams other = (ANTConnectionParams) obj;
        // Enum constants are singletons, so comparing references is enough. Two params are equal
        // only if they have the same concrete class, pass the superclass check and have the same
        // connection type.
        if (mAntConnectionType != other.mAntConnectionType)
            return false;
        return true;
    }

    @SuppressWarnings("null")
    @NonNull
    public AntConnectionType getAntConnectionType() {
        return mAntConnectionType;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Mixes in exactly the field that equals adds, keeping equal objects' hash codes equal.
        result = prime * result + mAntConnectionType.hashCode();
        return result;
    }

    @Override
    @NonNull
    protected JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        // Stores the key string rather than the ordinal, so create can decode it with fromKey
        // regardless of constant order.
        json.put(KEY_ANT_CONNECTION_TYPE_ID, mAntConnectionType.getKey());
        return json;
    }

    // **********************************************************************
    // **********************************************************************
    // **********************************************************************
    // STATIC FUNCTIONS
    protected static ANTConnectionParams create(@NonNull JSONObject json) throws JSONException {
        // org.json's getString throws JSONException when the key is absent, so a missing type
        // fails here.
        String antConnectionTypeId = json.getString(KEY_ANT_CONNECTION_TYPE_ID);

        if (antConnectionTypeId == null) {
            throw new JSONException("Missing antConnectionTypeId");
        }

        AntConnectionType antConnectionType = AntConnectionType.fromKey(antConnectionTypeId);

        if (antConnectionType == null) {
            throw new JSONException("Invalid antConnectionTypeId " + antConnectionTypeId);
        }

        // The default branch is unreachable while SENSOR is the only constant. A new constant
        // without its own case would throw AssertionError at load time.
        switch (antConnectionType) {
            case SENSOR:
                ANTSensorConnectionParams cp = new ANTSensorConnectionParams(antConnectionType, json);
                // Callers may receive a rebuilt instance rather than the one just parsed.
                return migrateConnectionParams(cp);
            default:
                throw new AssertionError(antConnectionType.name());
        }
    }

    @NonNull
    private static ANTConnectionParams migrateConnectionParams(@NonNull ANTSensorConnectionParams cp) {
        // Rebuild Di2 params stored with the ANT network type so the network type comes from the sensor type
        if (cp.getProductType() == ProductType.SHIMANO_DI2
                && cp.getNetworkType() == HardwareConnectorTypes.NetworkType.ANT) {
            // Device number, transmission type, name and both sensor types are copied unchanged,
            // so only the network type differs in the rebuilt object.
            int deviceNumber = cp.getDeviceNumber();
            int transmissionType = cp.getTransmissionType();
            String deviceName = cp.getName();
            ANTSensorType antSensorType = cp.getANTSensorType();
            HardwareConnectorTypes.SensorType sensorType = cp.getSensorType();
            return new ANTSensorConnectionParams(deviceNumber, transmissionType, deviceName, antSensorType, sensorType);
        } else {
            return cp;
        }
    }
}
