/*
 * Streams the phone's pressure sensor to a BaromHelper and a data log. init registers the helper,
 * then a listener at the configured sample period. For each reading, the first value, in hPa, is
 * written with its timestamp to a DataLogger and then passed to the helper. disconnect removes the
 * listener and releases the data logger. The connection state is fixed at CONNECTED.
 */
package com.ralrevio.connector.conn.devices.internal;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import androidx.annotation.NonNull;

import com.ralrevio.common.log.DataLogger;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.characteristics.BaromHelper;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.conn.connections.params.BaromConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;

public class BaromDevice extends BaseDevice implements CharacteristicHelper.Observer {

    @NonNull
    private static final Logger L = new Logger("BaromDevice");

    /**
     * Registered when the device is built, with columns for time and pressure, and released in
     * disconnect.
     */
    @NonNull
    private final DataLogger D = DataLogger.register("BaromDevice", "time", "hPa");

    @NonNull
    private final BaromHelper mHelper;

    @NonNull
    private final SensorEventListener mSensorEventListener = new SensorEventListener() {

        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        public void onSensorChanged(SensorEvent event) {
            // Events that carry no values are dropped without logging.
            if ((event == null) || (event.values == null) || (event.values.length == 0))
                return;

            // Android reports pressure in hPa, which equals millibar.
            final float pressureMillibar = event.values[0];

            D.write(event.timestamp, pressureMillibar);

            mHelper.onPressureChanged(pressureMillibar, event.timestamp);
        }
    };

    public BaromDevice(@NonNull Context context, @NonNull BaromConnectionParams connectionParams, @NonNull BaseDevice.Observer observer) {
        super(context, connectionParams, observer);

        mHelper = new BaromHelper(this);
    }

    @Override
    public void init() {
        final SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager == null) {
            // A missing service or sensor is reported through Logger.assert_, and init returns
            // instead of throwing.
            Logger.assert_("No SensorManager");
            return;
        }

        // The helper is registered before the sensor lookup. If no pressure sensor exists, it
        // stays registered but gets no data.
        registerHelper(mHelper);

        final Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);

        if (sensor == null) {
            Logger.assert_("No pressure sensor");
            return;
        }

        final BaromConnectionParams bcp = (BaromConnectionParams) getConnectionParams();
        sensorManager.registerListener(mSensorEventListener, sensor, bcp.getSamplePeriod());
    }

    @Override
    public void disconnect() {
        L.i("disconnect");

        final SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            sensorManager.unregisterListener(mSensorEventListener);
        }

        // The listener is removed first, so no more readings are written before the logger is
        // released.
        DataLogger.unregister(D);
    }

    @Override
    public @NonNull HardwareConnectorEnums.SensorConnectionState getConnectionState() {
        return HardwareConnectorEnums.SensorConnectionState.CONNECTED;
    }

    @Override
    public boolean isConnected() {
        return getConnectionState().isConnected();
    }

    @Override
    public void onNewCapabilityDetected(@NonNull Capability.CapabilityType capabilityType) {
        getObserver().onNewCapabilityDetected(this, capabilityType);
    }

    @Override
    protected @NonNull Logger L() {
        return L;
    }
}
