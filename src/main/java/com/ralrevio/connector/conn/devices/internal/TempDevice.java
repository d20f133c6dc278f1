/*
 * Publishes readings from an Android hardware sensor, chosen by the connection parameters, through
 * a temperature helper. init looks up the default sensor of the configured type, registers the
 * helper and then a listener at the configured sample period. Each sensor event passes its first
 * value and its timestamp to the helper, and disconnect unregisters the listener. The device is
 * also the helper's observer, so capability reports from the helper are forwarded with this device
 * attached, and the connection state is always reported as CONNECTED.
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
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.conn.characteristics.TempHelper;
import com.ralrevio.connector.conn.connections.params.TempConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;

public class TempDevice extends BaseDevice
        implements CharacteristicHelper.Observer {

    @Override
    public boolean isConnected() {
        // Since getConnectionState always returns CONNECTED, this follows that answer rather than
        // whether the sensor listener is registered.
        return getConnectionState().isConnected();
    }

    //--------------------------------------------------------------------------------------------
    // CharacteristicHelper.Observer
    //--------------------------------------------------------------------------------------------

    @Override
    public void onNewCapabilityDetected(@NonNull Capability.CapabilityType capabilityType) {
        getObserver().onNewCapabilityDetected(this, capabilityType);
    }

    private static final Logger L = new Logger("TempDevice");

    private final SensorEventListener mSensorEventListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {}

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Events without values are dropped before the first value is read.
            if ((event == null) || (event.values == null))
                return;

            // The first value of the event is used as the temperature in degrees Celsius, and the
            // event timestamp is passed on unchanged.
            final double tempDegC = event.values[0];

            mHelper.onTempChanged(tempDegC, event.timestamp);
        }
    };

    @NonNull
    private final TempHelper mHelper = new TempHelper(this);

    public TempDevice(@NonNull Context context,
                      @NonNull TempConnectionParams connectionParams,
                      @NonNull BaseDevice.Observer observer) {
        super(context, connectionParams, observer);
    }

    @Override
    public void init() {
        final SensorManager sm = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        // With no sensor service, init returns before the helper is registered, so no temperature
        // data is ever produced.
        if (sm == null)
            return;

        final TempConnectionParams tempCp = (TempConnectionParams) getConnectionParams();

        final Sensor sensor = sm.getDefaultSensor(tempCp.getTempSensorType());

        // The helper is registered before the listener, so it is in place when readings begin.
        registerHelper(mHelper);

        final TempConnectionParams tcp = (TempConnectionParams) getConnectionParams();
        sm.registerListener(mSensorEventListener, sensor, tcp.getSamplePeriod());
    }

    @Override
    public void disconnect() {
        L.i("disconnect");
        final SensorManager sm = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        // Both calls fetch the sensor service again, so disconnect needs no state kept from init.
        if (sm == null)
            return;

        sm.unregisterListener(mSensorEventListener);
    }

    @Override
    public @NonNull HardwareConnectorEnums.SensorConnectionState getConnectionState() {
        return HardwareConnectorEnums.SensorConnectionState.CONNECTED;
    }

    @Override
    protected @NonNull Logger L() {
        return L;
    }
}
