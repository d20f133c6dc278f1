/*
 * Describes the device's onboard pressure sensor as an internal connection with a fixed id,
 * product type and one expected capability, PressureCapability. The static create factory checks
 * the SensorManager first and returns an instance only if the device reports a default
 * TYPE_PRESSURE sensor. The JSON constructor is the path ConnectionParams.deserialize takes for an
 * INTERNAL network type with sensor type BAROM.
 */
package com.ralrevio.connector.conn.connections.params;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.capabilities.Capability;

import java.util.Arrays;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Allows you to connect to the barometer onboard the device (Android).
 */
public class BaromConnectionParams extends InternalConnectionParams {

    // @formatter:off
    @NonNull
    private static final Collection<Capability.CapabilityType> CAPS = Arrays.asList(
            Capability.CapabilityType.PressureCapability
    );
    // @formatter:on
    
    /**
     * @param samplePeriod sample period requested of the barometer
     */
    public BaromConnectionParams(int samplePeriod) {
        super(HardwareConnectorTypes.SensorType.BAROM, "BAROMETER", samplePeriod);
    }

    protected BaromConnectionParams(@NonNull JSONObject json) throws JSONException{
        super(json);
    }

    @NonNull
    @Override
    public String getId() {
        // The id is a constant, so every barometer params object maps to the same CapabilityStore
        // preferences file.
        return "INTERNAL_BAROMETER";
    }

    @NonNull
    @Override
    public ProductType getProductType() {
        return ProductType.INTERNAL_BAROMETER;
    }

    @NonNull
    @Override
    protected Collection<Capability.CapabilityType> getExpectedCapabilities() {
        return CAPS;
    }

    @NonNull
    @Override
    protected JSONObject toJson() throws JSONException {
        // Nothing barometer-specific is added, so the saved JSON is whatever the superclass
        // writes.
        return super.toJson();
    }

    /**
     * @param samplePeriod sample period requested of the barometer
     * @return null if no barometer
     */
    @Nullable
    public static BaromConnectionParams create(@NonNull Context context, int samplePeriod) {
        final SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // getSystemService can return null, which is treated the same as having no barometer.
        if (sm == null)
            return null;
        
        final Sensor sensor = sm.getDefaultSensor(Sensor.TYPE_PRESSURE);
        // A null sensor means the device has no pressure sensor, so callers must check create's
        // result for null.
        if (sensor == null)
            return null;

        return new BaromConnectionParams(samplePeriod);
    }

    @Override
    public String toString() {
        return "BaromConnectionParams [" + super.toString() + "]";
    }
}
