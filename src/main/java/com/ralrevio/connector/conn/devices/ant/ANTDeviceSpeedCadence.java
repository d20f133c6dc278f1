/*
 * Combined speed and cadence ANT sensor device whose work is done by the shared base class; the
 * subclass only sets both capability flags to true and supplies a logger tagged with its device
 * number and a name for log output.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.content.Context;

import androidx.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;

/**
 * Combined sensor. The shared base class is told it reports both speed and cadence.
 */
class ANTDeviceSpeedCadence extends ANTBikeSpeedCadenceDevice {

    @NonNull
    private final Logger L;

    /**
     * These go to the base constructor in the same order as in the speed-only device, which
     * differs only by passing false for cadence.
     */
    private static final boolean HAS_SPEED = true;
    private static final boolean HAS_CADENCE = true;

    public ANTDeviceSpeedCadence(

            @NonNull Context context,

            @NonNull ANTSensorConnectionParams connectionParams,

            @NonNull BaseDevice.Observer observer) {
        super(context, connectionParams, observer, HAS_SPEED, HAS_CADENCE);

        L = new Logger("ANTDeviceSpeedCadence:" + connectionParams.getDeviceNumber());
    }

    @Override
    public String toString() {
        return "ANTDeviceSpeedCadence [" + getDeviceNumber() + "]";
    }

    @NonNull
    @Override
    protected Logger L() {
        return L;
    }

}
