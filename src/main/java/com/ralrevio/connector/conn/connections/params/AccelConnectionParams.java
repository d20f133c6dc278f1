/*
 * Describes the device's built-in accelerometer as an internal connection with a fixed id, a fixed
 * product type and one expected capability, Accelerometer. The create factory asks the platform
 * SensorManager for a default accelerometer and builds an instance only when one exists. Saving to
 * and restoring from JSON is left to the superclass, because this class adds no fields of its own.
 */
package com.ralrevio.connector.conn.connections.params;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;

import java.util.Arrays;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

public class AccelConnectionParams extends InternalConnectionParams {

    /**
     * The sensor type and label are fixed, so the caller supplies only the measurement period in
     * milliseconds.
     */
    public AccelConnectionParams(int measurementPeriodMilliSec) {
        super(SensorType.ACCEL, "ACCELEROMETER", measurementPeriodMilliSec);
    }

    /**
     * Restores only what the superclass wrote, since this class stores nothing extra.
     */
    protected AccelConnectionParams(@NonNull JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }

    @Override
    public String toString() {
        return "AccelConnectionParams [" + super.toString() + "]";
    }

    // AccelConnectionParams

    @Override
    @NonNull
    public String getId() {
        return "INTERNAL_ACCELEROMETER";
    }

    @NonNull
    @Override
    public ProductType getProductType() {
        return ProductType.INTERNAL_ACCELEROMETER;
    }

    @NonNull
    @Override
    protected Collection<CapabilityType> getExpectedCapabilities() {
        // Returns the shared static list rather than a new copy on each call.
        return CAPS;
    }

    @Override
    protected @NonNull JSONObject toJson() throws JSONException {
        return super.toJson();
    }

    @Nullable
    public static AccelConnectionParams create(@NonNull Context context) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        if (sensorManager == null) {
            // Returns null when the sensor service is unavailable, so callers must handle a
            // missing accelerometer.
            return null;
        }

        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor == null) {
            // No Accel
            return null;
        }

        // The measurement period passed here is 3 milliseconds.
        return new AccelConnectionParams(3);
    }

    // FIELDS

    @NonNull
    private static final Collection<CapabilityType> CAPS =
            Arrays.asList(CapabilityType.Accelerometer);

}
