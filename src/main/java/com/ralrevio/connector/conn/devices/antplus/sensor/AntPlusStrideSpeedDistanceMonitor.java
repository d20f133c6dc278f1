/*
 * Connects to an ANT+ stride-based speed and distance sensor through the ANT+ plugin and turns its
 * events into RSCM_Packet objects passed to processPacket. requestAccess starts the plugin
 * connection. When the access result arrives, it is first forwarded to the base class; then, if a
 * plugin handle was returned, the stride count, cadence, speed and distance receivers are
 * subscribed. Each event builds a fresh packet stamped with the current wall-clock time and fills
 * only the one field that event carries. The cadence and speed handlers lock sensorFlags, which
 * latches once the sensor has reported a positive value of either.
 */
package com.ralrevio.connector.conn.devices.antplus.sensor;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dsi.ant.plugins.antplus.pcc.AntPlusStrideSdmPcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.ralrevio.connector.conn.characteristics.RSCM_Helper;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.conn.devices.GenericDevice;
import com.ralrevio.connector.conn.stacks.ant.AntSettings;
import com.ralrevio.connector.packets.RSCM_Packet;

import java.math.BigDecimal;
import java.util.EnumSet;

public class AntPlusStrideSpeedDistanceMonitor extends AntPlusSensor {

    /**
     * Latches set by the cadence and speed receivers; nothing in this class clears them once true.
     */
    private final static class SensorFlags {
        private boolean hasCadence = false;
        private boolean hasSpeed = false;
    }

    @NonNull
    private final SensorFlags sensorFlags = new SensorFlags();

    @NonNull
    private final AntPluginPcc.IPluginAccessResultReceiver<AntPlusStrideSdmPcc> accessResultReceiver =
            new AntPluginPcc.IPluginAccessResultReceiver<AntPlusStrideSdmPcc>() {

                @Override
                public void onResultReceived(AntPlusStrideSdmPcc pcc, RequestAccessResult resultCode,
                                             DeviceState initialDeviceState) {
                    AntPlusStrideSpeedDistanceMonitor.this.onConnectionResultReceived(pcc, resultCode, initialDeviceState);
                    // A null handle means no plugin access, so nothing is subscribed and no
                    // packets are produced.
                    if (null != pcc) {
                        L.d("Subscribing for Stride Count Event");
                        pcc.subscribeStrideCountEvent(strideCountReceiver);

                        L.d("Subscribing for Cadence Event");
                        pcc.subscribeInstantaneousCadenceEvent(cadenceReceiver);

                        L.d("Subscribing for Speed Event");
                        pcc.subscribeInstantaneousSpeedEvent(speedReceiver);

                        L.d("Subscribing for Distance Event");
                        pcc.subscribeDistanceEvent(distanceReceiver);
                    }
                }
            };

    @NonNull
    private final AntPlusStrideSdmPcc.IStrideCountReceiver strideCountReceiver = new AntPlusStrideSdmPcc.IStrideCountReceiver() {

        @Override
        public void onNewStrideCount(long estTimestamp, EnumSet<EventFlag> eventFlags, long cumulativeStrideCount) {
            // The plugin's estTimestamp is ignored; the packet time comes from the device clock
            // instead.
            RSCM_Packet rscmPacket = new RSCM_Packet(System.currentTimeMillis());
            // Converts strides to steps at two steps per stride: a cumulative count of 150 strides
            // is reported as 300 steps.
            rscmPacket.setAccumulatedSteps(cumulativeStrideCount * 2);
            processPacket(rscmPacket);
        }
    };

    @NonNull
    private final AntPlusStrideSdmPcc.IInstantaneousCadenceReceiver cadenceReceiver = new AntPlusStrideSdmPcc.IInstantaneousCadenceReceiver() {

        @Override
        public void onNewInstantaneousCadence(long estTimestamp, EnumSet<EventFlag> eventFlags,
                                              BigDecimal instantaneousCadence) {
            synchronized (sensorFlags) {
                // Zero or negative cadence is dropped until the first positive value arrives.
                // After that every value, including zero, is forwarded, so a stop is reported only
                // for a sensor already known to measure cadence.
                if (instantaneousCadence.compareTo(BigDecimal.ZERO) == 1)
                    sensorFlags.hasCadence = true;  // We have cadence
                if (sensorFlags.hasCadence) {
                    RSCM_Packet rscmPacket = new RSCM_Packet(System.currentTimeMillis());
                    // Doubles the value and truncates: 85.6 becomes 171.2 and then 171.
                    rscmPacket.setInstantaneousCadenceRpm(instantaneousCadence.multiply(new BigDecimal(2)).intValue());
                    processPacket(rscmPacket);
                }
            }
        }
    };

    @NonNull
    private final AntPlusStrideSdmPcc.IInstantaneousSpeedReceiver speedReceiver = new AntPlusStrideSdmPcc.IInstantaneousSpeedReceiver() {

        @Override
        public void onNewInstantaneousSpeed(long estTimestamp, EnumSet<EventFlag> eventFlags,
                                            BigDecimal instantaneousSpeed) {
            synchronized (sensorFlags) {
                // Same latch rule as cadence: leading zero speeds are suppressed, and later ones
                // are passed on.
                if (instantaneousSpeed.compareTo(BigDecimal.ZERO) == 1)
                    sensorFlags.hasSpeed = true;    // We have speed
                if (sensorFlags.hasSpeed) {
                    RSCM_Packet rscmPacket = new RSCM_Packet(System.currentTimeMillis());
                    rscmPacket.setInstantaneousSpeedMps(instantaneousSpeed.doubleValue());
                    processPacket(rscmPacket);
                }
            }
        }
    };

    @NonNull
    private final AntPlusStrideSdmPcc.IDistanceReceiver distanceReceiver = new AntPlusStrideSdmPcc.IDistanceReceiver() {

        @Override
        public void onNewDistance(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal cumulativeDistance) {
            // Only positive totals are sent and there is no latch, so a zero distance is never
            // forwarded. No lock is taken because no shared flag is read.
            if (cumulativeDistance.compareTo(BigDecimal.ZERO) == 1) {
                RSCM_Packet rscmPacket = new RSCM_Packet(System.currentTimeMillis());
                // Scales to tenths of a metre and truncates: 123.45 becomes 1234.5 and then 1234.
                rscmPacket.setTotalDistance_1_10m(cumulativeDistance.multiply(new BigDecimal(10)).longValue());
                processPacket(rscmPacket);
            }
        }
    };

    public AntPlusStrideSpeedDistanceMonitor(@NonNull Context context,
                                             @NonNull ANTSensorConnectionParams connectionParams,
                                             GenericDevice.Observer observer) {
        super(context, connectionParams, observer);
        // Registers an RSCM_Helper bound to the base class's helper observer for this sensor.
        RSCM_Helper rscmHelper = new RSCM_Helper(getHelperObserver());
        registerHelper(rscmHelper);
    }

    @Override
    protected void requestAccess(@NonNull Context context) {
        // Passes the device number and the proximity threshold from AntSettings. The result comes
        // back later to accessResultReceiver, and device state changes go to the base class's
        // receiver.
        AntPlusStrideSdmPcc.requestAccess(context, getDeviceNumber(),
                AntSettings.getSearchProximityThreshold(context), accessResultReceiver, getDeviceStateChangeReceiver());
    }

    /**
     * Casts the base class's lookup for this plugin type to the stride sensor handle.
     */
    @Nullable
    public AntPlusStrideSdmPcc getAntPlusApi() {
        return (AntPlusStrideSdmPcc) getAntPlusApi(AntPlusStrideSdmPcc.class);
    }
}
