/*
 * Builds the concrete device for a set of connection parameters. It dispatches on the network type
 * and, for INTERNAL, also on the sensor type, then casts the params to the subclass that matches.
 * ANT and ANT_SHIMANO are both handed to ANTDeviceFactory. Any unmatched combination is reported
 * through the logger and gets a StubDevice, so create never returns null.
 */
package com.ralrevio.connector.conn.devices;

import android.content.Context;

import androidx.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.conn.connections.params.ANTConnectionParams;
import com.ralrevio.connector.conn.connections.params.AccelConnectionParams;
import com.ralrevio.connector.conn.connections.params.BTLEConnectionParams;
import com.ralrevio.connector.conn.connections.params.BaromConnectionParams;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.GPSConnectionParams;
import com.ralrevio.connector.conn.connections.params.SIMConnectionParams;
import com.ralrevio.connector.conn.connections.params.TempConnectionParams;
import com.ralrevio.connector.conn.devices.ant.ANTDeviceFactory;
import com.ralrevio.connector.conn.devices.btle.BTLEDevice;
import com.ralrevio.connector.conn.devices.internal.AccelDevice;
import com.ralrevio.connector.conn.devices.internal.BaromDevice;
import com.ralrevio.connector.conn.devices.internal.GPSDevice;
import com.ralrevio.connector.conn.devices.internal.SIMDevice;
import com.ralrevio.connector.conn.devices.internal.TempDevice;

public abstract class BaseDeviceFactory {
    
    /**
     * Shared by the factory's fallback branches and by every StubDevice, which returns it from
     * L().
     */
    @SuppressWarnings("deprecation")
    @NonNull
    private static final Logger      L                                      = new Logger("BaseDeviceFactory");
    
    /**
     * Internal method to create a new sensor.
     * 
     * @param cp
     *            the connectionParams to be used.
     */
    @NonNull
    public static BaseDevice create(@NonNull Context context,
    		@NonNull ConnectionParams cp, @NonNull final BaseDevice.Observer observer) {
        
        final HardwareConnectorTypes.NetworkType networkType = cp.getNetworkType();
        
        switch (networkType) {
        case ANT:
        case ANT_SHIMANO:
            // Each cast assumes the params object is the subclass matching its network type; if
            // they do not match, a ClassCastException is thrown.
            final ANTConnectionParams antConnectionParams = (ANTConnectionParams) cp;
            return ANTDeviceFactory.create(context, antConnectionParams, observer);
            
        case BTLE:
            BTLEConnectionParams btleConnectionParams = (BTLEConnectionParams) cp;
            return new BTLEDevice(context, btleConnectionParams, observer);

        case GPS:
            GPSConnectionParams gpsConnectionParams = (GPSConnectionParams) cp;
            return new GPSDevice(context, gpsConnectionParams, observer);

        case SIM:
            SIMConnectionParams simConnectionParams = (SIMConnectionParams) cp;
            return new SIMDevice(context, simConnectionParams, observer);
   
        case INTERNAL:
            // INTERNAL covers several on-device sensors, so a second switch on the sensor type
            // picks the concrete class.
            HardwareConnectorTypes.SensorType sensorType = cp.getSensorType();
            
            switch (sensorType) {
            case BAROM:
                BaromConnectionParams baromConnectionParams = (BaromConnectionParams) cp;
                return new BaromDevice(context, baromConnectionParams, observer);
            case TEMP:
                TempConnectionParams tempConnectionParams = (TempConnectionParams) cp;
                return new TempDevice(context, tempConnectionParams, observer);
            case ACCEL:
                AccelConnectionParams accelConnectionParams = (AccelConnectionParams) cp;
                return new AccelDevice(context, accelConnectionParams, observer);
            default:
                L.assert_("Invalid sensorType", sensorType);
                // After reporting through L.assert_, a stub is returned so the method keeps its
                // non-null result.
                return new StubDevice(context, cp, observer);
            }

        default:
            L.assert_("Invalid networkType", networkType);
            return new StubDevice(context, cp, observer);
        }
    }
      
    /**
     * Inert fallback device. It registers no helpers, so it has no capabilities and
     * getCurrentCapability returns null. It always reports DISCONNECTED, so its getRssi is always
     * 0.
     */
    private static class StubDevice extends BaseDevice {
        protected StubDevice(@NonNull Context context, @NonNull ConnectionParams connectionParams, @NonNull BaseDevice.Observer deviceObserver) {
            super(context, connectionParams, deviceObserver);
        }
        @NonNull
        protected Logger L() { return L; }
        public void disconnect() { }
        @NonNull
        public HardwareConnectorEnums.SensorConnectionState getConnectionState() { return HardwareConnectorEnums.SensorConnectionState.DISCONNECTED; }
		@Override
		public void init() { }
    }

}
