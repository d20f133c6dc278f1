/*
 * Describes the device's built-in temperature sensor as an internal connection, with the Android
 * sensor type constant it reads from as its only extra field. The create and createAmbient
 * factories return params only when SensorManager reports a default sensor of that type. The field
 * is carried through the id, equality, hashing and JSON, so the plain and ambient kinds stay
 * distinct.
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
 * ConnectionParams for INTERNAL SensorType.TEMP sensor.
 */
public class TempConnectionParams extends InternalConnectionParams {

    @NonNull
    private static final Collection<Capability.CapabilityType> CAPS = Arrays.asList(Capability.CapabilityType.TemperatureCapability);

    /**
     * An Android Sensor type constant. The factories set TYPE_TEMPERATURE or
     * TYPE_AMBIENT_TEMPERATURE, but the public constructor accepts any int.
     */
    private final int tempSensorType;


    protected TempConnectionParams(@NonNull JSONObject json) throws JSONException {
        super(json);
        // Reads the key that toJson writes; a missing key throws JSONException.
        tempSensorType = json.getInt("tempSensorType");
    }

    public TempConnectionParams(int tempSensorType, int samplePeriod) {
        super(HardwareConnectorTypes.SensorType.TEMP, "TEMPERATURE SENSOR", samplePeriod);
        this.tempSensorType = tempSensorType;
    }

    @NonNull
    @Override
    public String getId() {
        // Includes the sensor type, so the two factories produce different ids from their two
        // Sensor constants.
        return "INTERNAL_TEMPERATURE_" + tempSensorType;
    }

    @NonNull
    @Override
    public ProductType getProductType() {
        // Returns the same product whatever the sensor type.
        return ProductType.INTERNAL_TEMPERATURE;
    }

    public int getTempSensorType() {
        return tempSensorType;
    }

    @Override
    public boolean equals(Object obj) {
        // Because && short-circuits, the cast runs only after super.equals has returned true.
        return super.equals(obj) && tempSensorType == ((TempConnectionParams) obj).tempSensorType;
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + tempSensorType;
    }

    @Override
    public String toString() {
        return "TempConnectionParams [" + super.toString() + "]";
    }

    @NonNull
    @Override
    protected Collection<Capability.CapabilityType> getExpectedCapabilities() {
        return CAPS;
    }

    @NonNull
    @Override
    protected JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        json.put("tempSensorType", tempSensorType);
        return json;
    }

    /**
     * Returns null when the sensor service is unavailable or the device has no default
     * TYPE_TEMPERATURE sensor; otherwise passes on a sample period of 3. createAmbient below does
     * the same for TYPE_AMBIENT_TEMPERATURE.
     */
    @Nullable
    public static TempConnectionParams create(@NonNull Context context) {
        final SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sm != null) {
            final Sensor sensor = sm.getDefaultSensor(Sensor.TYPE_TEMPERATURE);
            if (sensor != null) {
                return new TempConnectionParams(Sensor.TYPE_TEMPERATURE, 3);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    @Nullable
    public static TempConnectionParams createAmbient(@NonNull Context context) {
        final SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sm != null) {
            final Sensor sensor = sm.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
            if (sensor != null) {
                return new TempConnectionParams(Sensor.TYPE_AMBIENT_TEMPERATURE, 3);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }
}
