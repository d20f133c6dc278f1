/*
 * Base class for params of sensors on the INTERNAL network type, adding a sample period. The
 * sample period is stored in JSON and can be changed after construction. The ANT+ id is always -1,
 * so ConnectionParamsSet never merges these params by ANT+ id.
 */
package com.ralrevio.connector.conn.connections.params;

import androidx.annotation.NonNull;

import com.ralrevio.connector.HardwareConnectorTypes;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class InternalConnectionParams extends ConnectionParams {

    private int samplePeriod;

    protected InternalConnectionParams(@NonNull JSONObject json) throws JSONException {
        super(json);
        // "samplePeriod" is required; getInt throws JSONException when the key is absent.
        samplePeriod = json.getInt("samplePeriod");
    }

    InternalConnectionParams(@NonNull HardwareConnectorTypes.SensorType sensorType, @NonNull String deviceName,
                             int samplePeriod) {
        super(HardwareConnectorTypes.NetworkType.INTERNAL, sensorType, deviceName);
        this.samplePeriod = samplePeriod;
    }

    @Override
    @NonNull
    protected JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();

        json.put("samplePeriod", samplePeriod);

        return json;
    }

    @Override
    public int getAntId() {
        return -1;
    }

    public int getSamplePeriod() {
        return samplePeriod;
    }

    /**
     * Changing this after construction also changes what toJson writes next.
     */
    public void setSamplePeriod(int samplePeriod) {
        this.samplePeriod = samplePeriod;
    }

    @Override
    public String toString() {
        return super.toString() +
                " samplePeriod=" + samplePeriod;
    }

}
