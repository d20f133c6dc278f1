/*
 * Picks and builds the device object for a set of ANT connection parameters by switching on the
 * connection type and then on the sensor type. Each concrete device gets the same context,
 * parameters and observer. Only the SENSOR connection type leads to a device. Every other path
 * ends in an AssertionError, so a caller receives either a device or an exception, never null.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ralrevio.connector.conn.connections.params.ANTConnectionParams;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.conn.connections.params.ANTSensorType;
import com.ralrevio.connector.conn.devices.BaseDevice;

public class ANTDeviceFactory {

    /**
     * The outer switch has a single case. A null connection type or sensor type would fail at the
     * switch with a NullPointerException before any case is tried.
     */
    public static BaseDevice create(@NonNull Context context, @NonNull ANTConnectionParams cp,
                                    @NonNull BaseDevice.Observer observer) {
        switch (cp.getAntConnectionType()) {
            case SENSOR:
                // This cast assumes that SENSOR parameters are always an
                // ANTSensorConnectionParams. Any other subclass would throw ClassCastException
                // here.
                ANTSensorConnectionParams scp = (ANTSensorConnectionParams) cp;

                switch (scp.getAntSensorType()) {

                    case ANTPLUS_HEART_RATE:
                        return new ANTHeartRateDevice(context, scp, observer);

                    case ANTPLUS_STRIDE:
                        return new ANTStrideDevice(context, scp, observer);

                    case ANTPLUS_SHIFTING:
                        return new ANTDeviceShifting(context, scp, observer);

                    case SHIMANO_DI2:
                        return new ANTDeviceShimanoDi2(context, scp, observer);

                    case ANTPLUS_MUSCLE_OXYGEN:
                        return new ANTDeviceMuscleOxygen(context, scp, observer);

                    case ANTPLUS_BIKE_SPEED:
                        return new ANTDeviceSpeed(context, scp, observer);
                    case ANTPLUS_BIKE_CADENCE:
                        return new ANTDeviceCadence(context, scp, observer);
                    case ANTPLUS_COMBINED_BIKE_SPEED_CADENCE:
                        return new ANTDeviceSpeedCadence(context, scp, observer);
                    case ANTPLUS_BIKE_POWER:
                        return new ANTDevicePower(context, scp, observer);
                    case ANTPLUS_TYRE_PRESSURE:
                        return new ANTDeviceTyrePressure(context, scp, observer);

                    // Sensor types without a device implementation
                    case ANTPLUS_BLOOD_PRESSURE_MONITOR:
                    // Each of these types is grouped with the case below, so asking for one of
                    // them fails fast and the message names the requested type.
                    case ANTPLUS_ENVIRONMENT:
                    case ANTPLUS_WEIGHT_SCALE:
                    case ANTPLUS_FITNESS_EQUIPMENT:
                    case ANTPLUS_MULTISPORT_SPEED_DISTANCE:
                    case ANTPLUS_CONTROL_HUB:
                    case ANTPLUS_ACTIVITY_MONITOR:
                    case ANTPLUS_CONTINUOUS_GLUCOSE_MONITOR:
                    case ANTPLUS_RACQUET:
                    case ANTPLUS_SYNC:
                    case ANTPLUS_LIGHTS:
                    case ANTPLUS_GEOCACHE_NODE:
                    case ANTPLUS_PRESSURE_SENSOR_ARRAY:
                    case ANTPLUS_RADAR:
                    case ANTPLUS_CONTROLLABLE_DEVICE:
                    case ANTPLUS_LIGHT_ELECTRIC_VEHICLE:
                    case ANTPLUS_SEAT_POST:
                    case ANTPLUS_SUSPENSION:
                        throw new AssertionError("No device class defined for " + scp.getAntSensorType());
                }
                // This is reached for any sensor type that matches no case above. Its message is
                // only the enum name.
                throw new AssertionError(scp.getAntSensorType().name());
        }
        // This is reached for every connection type other than SENSOR, because the SENSOR branch
        // always returns or throws.
        throw new AssertionError(cp.getAntConnectionType().name());
    }
}
