/*
 * Connects to an ANT+ speed-only, cadence-only or combined speed/cadence sensor and turns its raw
 * events into CSCM_Packet objects for the registered CSCM_Helper. The constructor flags decide
 * which plugins requestAccess asks for: speed, cadence, or both. For a combined sensor the two
 * requests are chained. Speed access is requested first, the cadence request is parked in
 * pendingRequest, and the speed result receiver issues it once a speed handle is granted. Each
 * data receiver fills only its half of the packet and leaves the other half null.
 */
package com.ralrevio.connector.conn.devices.antplus.sensor;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeCadencePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeSpeedDistancePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.ralrevio.connector.conn.characteristics.CSCM_Helper;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.conn.devices.GenericDevice;
import com.ralrevio.connector.conn.stacks.ant.AntSettings;
import com.ralrevio.connector.packets.CSCM_Packet;

import java.math.BigDecimal;
import java.util.EnumSet;

/**
 * Base class for Bike Speed Only, Cadence Only and combined Speed/Cadence sensors.
 */
public abstract class AntPlusBikeSpeedOrCadenceSensor extends AntPlusSensor {

    /**
     * These flags are fixed at construction and read on every requestAccess.
     */
    private final boolean speedEnabled;
    private final boolean cadenceEnabled;

    protected AntPlusBikeSpeedOrCadenceSensor(Context context, ANTSensorConnectionParams params,
            GenericDevice.Observer observer, boolean speedEnabled, boolean cadenceEnabled) {
        super(context, params, observer);
        this.speedEnabled = speedEnabled;
        this.cadenceEnabled = cadenceEnabled;
        registerHelper(new CSCM_Helper(getHelperObserver()));
    }

    @Override
    protected void requestAccess(Context context) {
        requestSensorAccess(context, getDeviceNumber(), speedEnabled, cadenceEnabled);
    }
    
    /**
     * Holds the parameters for the cadence request that waits on a combined sensor's speed result;
     * active marks that one is waiting. Access is guarded by locking the instance.
     */
    private static class PendingRequest {
        boolean active = false;
        Context context = null;
        int deviceNumber = -1;
        boolean speedAndCadence = false;
    }
    private final PendingRequest pendingRequest = new PendingRequest();
    
    /**
     * Handles three cases. Speed only asks for speed access with the combined flag false, and
     * cadence only asks for cadence access the same way. Both asks for speed access with the flag
     * true and parks the cadence request. With neither enabled, no request is made.
     */
    private void requestSensorAccess(Context context, int deviceNumber, boolean enableSpeed, boolean enableCadence) {
        boolean speedAndCadence = enableSpeed && enableCadence;
        if (enableSpeed) {
            requestSpeedAccess(context, deviceNumber, speedAndCadence);
        }
        if (speedAndCadence) {
            // Cadence access is requested once speed access has been granted
            synchronized (pendingRequest) {
                pendingRequest.active = true;
                pendingRequest.context = context;
                pendingRequest.deviceNumber = deviceNumber;
                pendingRequest.speedAndCadence = speedAndCadence;
            }
        } else if (enableCadence) {
            requestCadenceAccess(context, deviceNumber, speedAndCadence);
        }
    }
    
    /**
     * On each speed result the pending cadence request is cleared, whether or not it was issued.
     * After a failed speed request with a null handle, cadence is not asked for until
     * requestAccess runs again.
     */
    private final AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeSpeedDistancePcc> speedAccessReceiver = 
            new AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeSpeedDistancePcc>() {
        @Override
        public void onResultReceived(AntPlusBikeSpeedDistancePcc result,
                RequestAccessResult resultCode, DeviceState initialDeviceState) {
            onConnectionResultReceived(result, resultCode, initialDeviceState);

            synchronized (pendingRequest) {
                if (null != result) {
                    L.d("Subscribing for Raw Speed and Distance Data Event");
                    result.subscribeRawSpeedAndDistanceDataEvent(speedReceiver);
                    
                    if (pendingRequest.active) {
                        requestCadenceAccess(pendingRequest.context,
                             pendingRequest.deviceNumber,
                             pendingRequest.speedAndCadence);
                    }
                }
                clearPendingRequest();
            }
        }
    };
    
    private final AntPlusBikeSpeedDistancePcc.IRawSpeedAndDistanceDataReceiver speedReceiver =
            new AntPlusBikeSpeedDistancePcc.IRawSpeedAndDistanceDataReceiver() {
        @Override
        public void onNewRawSpeedAndDistanceData(long estTimestamp,
                EnumSet<EventFlag> eventFlags, BigDecimal timestampOfLastEvent,
                long cumulativeRevolutions) {

            // Speed data carries no crank values, so the crank fields stay null and the packet
            // holds only wheel revolutions and the time of the last event.
            Integer crankRevolutions = null;
            Integer antCrankTicks = null;
            
            long wheelRevolutions = cumulativeRevolutions;
            // The wheel event time is converted with timestamp1024FromSeconds here, unlike the
            // power sensor's wheel path, which uses timestamp2048FromSeconds.
            int antWheelTicks = timestamp1024FromSeconds(timestampOfLastEvent);
            CSCM_Packet packet = new CSCM_Packet(System.currentTimeMillis(),
                    crankRevolutions, antCrankTicks,
                    Long.valueOf(wheelRevolutions), Integer.valueOf(antWheelTicks));
            
            processPacket(packet);
        }
    };

    private final AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeCadencePcc> cadenceAccessReceiver = 
            new AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeCadencePcc>() {
        @Override
        public void onResultReceived(AntPlusBikeCadencePcc result,
                RequestAccessResult resultCode, DeviceState initialDeviceState) {
            onConnectionResultReceived(result, resultCode, initialDeviceState);
             
            if (null != result) {
                L.d("Subscribing for Raw Cadence Data Event");
                result.subscribeRawCadenceDataEvent(cadenceReceiver);
            }
        }
    };

    private final AntPlusBikeCadencePcc.IRawCadenceDataReceiver cadenceReceiver =
            new AntPlusBikeCadencePcc.IRawCadenceDataReceiver() {
        @Override
        public void onNewRawCadenceData(long estTimestamp,
                EnumSet<EventFlag> eventFlags, BigDecimal timestampOfLastEvent,
                long cumulativeRevolutions) {
            
            // The long count is cast to int, so counts above Integer.MAX_VALUE wrap. The wheel
            // fields are null because this receiver reports cadence only.
            int crankRevolutions = (int) cumulativeRevolutions;
            int antCrankTicks = timestamp1024FromSeconds(timestampOfLastEvent);
            CSCM_Packet packet = new CSCM_Packet(System.currentTimeMillis(),
                    Integer.valueOf(crankRevolutions), Integer.valueOf(antCrankTicks),
                    null, null);
            
            processPacket(packet);
        }
    };
    
    /**
     * The boolean is passed to the plugin as its combined-sensor flag, and it is true only on the
     * speed-and-cadence path.
     */
    private void requestSpeedAccess(Context context, int deviceNumber, boolean enableCadence) {
        AntPlusBikeSpeedDistancePcc.requestAccess(context, deviceNumber,
                AntSettings.getSearchProximityThreshold(context), enableCadence, speedAccessReceiver, getDeviceStateChangeReceiver());
    }

    private void requestCadenceAccess(Context context, int deviceNumber, boolean enableSpeed) {
        AntPlusBikeCadencePcc.requestAccess(context, deviceNumber,
                AntSettings.getSearchProximityThreshold(context), enableSpeed, cadenceAccessReceiver, getDeviceStateChangeReceiver());
    }
    
    /**
     * Leaves speedAndCadence unchanged; it is read only while active is true, and it is rewritten
     * whenever a new request is parked.
     */
    private void clearPendingRequest() {
        synchronized (pendingRequest) {
            pendingRequest.active = false;
            pendingRequest.context = null;
            pendingRequest.deviceNumber = -1;
        }
    }
    
}
