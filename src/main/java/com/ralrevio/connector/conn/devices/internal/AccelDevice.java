/*
 * Streams the phone's accelerometer into an AccelHelper. init registers the helper, then registers
 * a listener with the SensorManager at the sample period from the connection params. A low-pass
 * filter splits each reading into a gravity estimate and the remaining linear acceleration. Both
 * parts go to the helper with the raw values and the event timestamp. disconnect removes the
 * listener, and the device always reports itself connected.
 */
package com.ralrevio.connector.conn.devices.internal;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import androidx.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.characteristics.AccelHelper;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.conn.connections.params.AccelConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;

public class AccelDevice extends BaseDevice implements CharacteristicHelper.Observer {

    private static final Logger L = new Logger("AccelDevice");

    private final AccelHelper mHelper;

    @Override
    public boolean isConnected() {
        return getConnectionState().isConnected();
    }

    /**
     * Passes capabilities found by the helper on to the device observer, naming this device as the
     * source.
     */
    @Override
    public void onNewCapabilityDetected(@NonNull Capability.CapabilityType capabilityType) {
        getObserver().onNewCapabilityDetected(this, capabilityType);
    }

    public AccelDevice(Context context, AccelConnectionParams connectionParams, BaseDevice.Observer observer) {
        super(context, connectionParams, observer);

        mHelper = new AccelHelper(this);
    }

    /**
     * Throws AssertionError when there is no sensor service or no accelerometer, before anything
     * is registered.
     */
    @Override
    public void init() {
        final SensorManager sm =
                (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);

        if (sm == null) {
            throw new AssertionError();
        }

        Sensor mSensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (mSensor == null) {
            throw new AssertionError();
        }

        registerHelper(mHelper);

        final AccelConnectionParams acp = (AccelConnectionParams) getConnectionParams();
        sm.registerListener(mSensorEventListener, mSensor, acp.getSamplePeriod());
    }

    private final SensorEventListener mSensorEventListener = new SensorEventListener() {

        // Filter state kept across events. It starts at zero, so the first gravity estimates are
        // too small.
        final float[] gravity = new float[3];

        public void onSensorChanged(SensorEvent event) {
            // Each step keeps 80% of the previous gravity estimate and takes 20% of the new
            // reading. For example, a constant 9.8 on one axis gives gravity 1.96 after the first
            // event and 3.528 after the second. Linear acceleration therefore reads 7.84, then
            // 6.272, before it settles toward zero.
            final float alpha = 0.8f;

            // Isolate the force of gravity with the low-pass filter.
            gravity[0] = alpha * gravity[0] + (1 - alpha) * event.values[0];
            gravity[1] = alpha * gravity[1] + (1 - alpha) * event.values[1];
            gravity[2] = alpha * gravity[2] + (1 - alpha) * event.values[2];

            // Copy of the raw reading, passed on unfiltered next to the gravity-free values.
            final float[] accel = new float[3];
            accel[0] = event.values[0];
            accel[1] = event.values[1];
            accel[2] = event.values[2];

            // Remove the gravity contribution with the high-pass filter.
            final float[] accel_nogravity = new float[3];
            accel_nogravity[0] = event.values[0] - gravity[0];
            accel_nogravity[1] = event.values[1] - gravity[1];
            accel_nogravity[2] = event.values[2] - gravity[2];

            mHelper.onAccelerometerChanged(accel, accel_nogravity, event.timestamp);
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    @Override
    public void disconnect() {
        L.i("disconnect");

        final SensorManager sm =
                (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        // Stops the readings. The listener and its gravity state are reused, so a later init
        // carries on from the old estimate.
        sm.unregisterListener(mSensorEventListener);
    }

    /**
     * Fixed at CONNECTED, so isConnected always returns true for this device.
     */
    @Override
    public @NonNull HardwareConnectorEnums.SensorConnectionState getConnectionState() {
        return HardwareConnectorEnums.SensorConnectionState.CONNECTED;
    }

    @Override
    protected @NonNull Logger L() {
        return L;
    }

}
