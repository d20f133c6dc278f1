/*
 * Speed-only ANT sensor device built on the shared bike speed and cadence base class, which does
 * its work; the subclass only hands over the two capability flags and supplies a logger tagged
 * with the device number and a name for log output.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.content.Context;

import androidx.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;

/**
 * Speed-only sensor. The shared base class is told there is speed and no cadence.
 */
class ANTDeviceSpeed extends ANTBikeSpeedCadenceDevice {

    @NonNull
    private final Logger L;

    /**
     * Both flags reach the base constructor as its last two arguments, speed before cadence.
     */
    private static final boolean HAS_SPEED = true;
    private static final boolean HAS_CADENCE = false;

    public ANTDeviceSpeed(

            @NonNull Context context,

            @NonNull ANTSensorConnectionParams connectionParams,

            @NonNull BaseDevice.Observer observer) {
        super(context, connectionParams, observer, HAS_SPEED, HAS_CADENCE);

        L = new Logger("ANTDeviceSpeed:" + connectionParams.getDeviceNumber());
    }

    @Override
    public String toString() {
        return "ANTDeviceSpeed [" + getDeviceNumber() + "]";
    }

    @NonNull
    @Override
    protected Logger L() {
        return L;
    }

}
