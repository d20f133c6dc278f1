/*
 * Reads an ANT+ stride-based speed and distance monitor through the plugin's AntPlusStrideSdmPcc
 * and converts its events into RSCM_Packets. Each packet sets a single field and is stamped with
 * the system clock. requestAccess asks the plugin for the device by number. The access result
 * receiver forwards the result to onRequestAccessResult and, when a pcc comes back, subscribes
 * four event receivers. Speed and cadence are suppressed until a positive reading has been seen,
 * tracked by latch flags in MustLock under its lock. Distance is sent only when positive, and the
 * stride count is converted to steps.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.content.Context;

import androidx.annotation.NonNull;

import com.dsi.ant.plugins.antplus.pcc.AntPlusStrideSdmPcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.characteristics.RSCM_Helper;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.packets.rscm.RSCM_Packet;

import java.math.BigDecimal;
import java.util.EnumSet;

class ANTDeviceStride extends ANTDevice {

    /**
     * Latch flags: set to true by the first positive reading and never cleared anywhere in this
     * class; read and written only while holding the ML lock.
     */
    private static class MustLock {
        boolean detectedSpeedSupport = false;
        boolean detectedCadenceSupport = false;
    }

    @NonNull
    private final ANTDeviceStride.MustLock ML = new ANTDeviceStride.MustLock();

    @NonNull
    private final Logger L;

    @NonNull
    private final AntPluginPcc.IPluginAccessResultReceiver<AntPlusStrideSdmPcc> mPluginAccessResultReceiver = new AntPluginPcc.IPluginAccessResultReceiver<AntPlusStrideSdmPcc>() {

        @Override
        public void onResultReceived(
                AntPlusStrideSdmPcc antPlusStrideSdmPcc,
                RequestAccessResult requestAccessResult,
                DeviceState deviceState) {
            L.i("<< PCC onResultReceived", requestAccessResult, deviceState);

            // A null result stops here, before the base class is told anything and before any
            // subscription.
            if (requestAccessResult == null) {
                L.e("onResultReceived requestAccessResult null");
                return;
            }

            // The base class is told about every non-null result, failures included; the receivers
            // below are subscribed only when a pcc object was returned.
            ANTDeviceStride.this.onRequestAccessResult(antPlusStrideSdmPcc, requestAccessResult, deviceState);

            if (antPlusStrideSdmPcc != null) {
                L.d(">> PCC subscribeStrideCountEvent");
                antPlusStrideSdmPcc.subscribeStrideCountEvent(mStrideCountReceiver);

                L.d(">> PCC subscribeInstantaneousCadenceEvent");
                antPlusStrideSdmPcc.subscribeInstantaneousCadenceEvent(mInstantaneousCadenceReceiver);

                L.d(">> PCC subscribeInstantaneousSpeedEvent");
                antPlusStrideSdmPcc.subscribeInstantaneousSpeedEvent(mInstantaneousSpeedReceiver);

                L.d(">> PCC subscribeDistanceEvent");
                antPlusStrideSdmPcc.subscribeDistanceEvent(mDistanceReceiver);
            }
        }

    };

    private final AntPlusStrideSdmPcc.IStrideCountReceiver mStrideCountReceiver = new AntPlusStrideSdmPcc.IStrideCountReceiver() {

        @Override
        public void onNewStrideCount(long estTimestamp, EnumSet<EventFlag> eventFlags, long cumulativeStrides) {
            // The packet time comes from the system clock; the plugin's estTimestamp is not used.
            RSCM_Packet packet = new RSCM_Packet(System.currentTimeMillis());
            // Each stride counts as two steps, so 150 cumulative strides become 300 accumulated
            // steps.
            long accumulatedSteps = cumulativeStrides * 2;
            packet.setAccumulatedSteps(accumulatedSteps);
            processPacket(packet);
        }
    };

    private final AntPlusStrideSdmPcc.IInstantaneousCadenceReceiver mInstantaneousCadenceReceiver = new AntPlusStrideSdmPcc.IInstantaneousCadenceReceiver() {

        @Override
        public void onNewInstantaneousCadence(long estTimestamp, EnumSet<EventFlag> eventFlags,
                BigDecimal instantaneousCadence) {
            synchronized (ML) {
                // Zero readings are dropped until the first positive one; after that, zero cadence
                // is reported as well.
                if (instantaneousCadence.compareTo(BigDecimal.ZERO) == 1) { // > 0
                    ML.detectedCadenceSupport = true;
                }
                if (ML.detectedCadenceSupport) {
                    RSCM_Packet packet = new RSCM_Packet(System.currentTimeMillis());
                    // The value is doubled, then intValue truncates the fraction: 85.3 becomes
                    // 170.6, which is sent as 170.
                    int instantaneousCadenceRpm = instantaneousCadence.multiply(new BigDecimal(2)).intValue();
                    packet.setCadenceRpm(instantaneousCadenceRpm);
                    processPacket(packet);
                }
            }
        }
    };

    private final AntPlusStrideSdmPcc.IInstantaneousSpeedReceiver mInstantaneousSpeedReceiver = new AntPlusStrideSdmPcc.IInstantaneousSpeedReceiver() {

        @Override
        public void onNewInstantaneousSpeed(long estTimestamp, EnumSet<EventFlag> eventFlags,
                BigDecimal instantaneousSpeed) {
            synchronized (ML) {
                // Same latch as cadence: zero speed is suppressed only until a positive speed has
                // been seen once.
                if (instantaneousSpeed.compareTo(BigDecimal.ZERO) == 1) { // > 0
                    ML.detectedSpeedSupport = true;
                }
                if (ML.detectedSpeedSupport) {
                    RSCM_Packet packet = new RSCM_Packet(System.currentTimeMillis());
                    // The speed is passed unchanged to setSpeedMps, with no scaling, as a double.
                    double speedMps = instantaneousSpeed.doubleValue();
                    packet.setSpeedMps(speedMps);
                    processPacket(packet);
                }
            }
        }
    };

    private final AntPlusStrideSdmPcc.IDistanceReceiver mDistanceReceiver = new AntPlusStrideSdmPcc.IDistanceReceiver() {

        @Override
        public void onNewDistance(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal cumulativeDistance) {
            // No latch here: every zero or negative distance is dropped, even after positive ones
            // have been seen.
            if (cumulativeDistance.compareTo(BigDecimal.ZERO) == 1) { // > 0
                RSCM_Packet packet = new RSCM_Packet(System.currentTimeMillis());
                // Distance is sent in tenths of a meter, truncated: 123.45 becomes 1234.5, which
                // is sent as 1234.
                long totalDistance_1_10m = cumulativeDistance.multiply(new BigDecimal(10)).longValue();
                packet.setTotalDistance_1_10m(totalDistance_1_10m);
                processPacket(packet);
            }
        }
    };

    public ANTDeviceStride(

            @NonNull Context context,

            @NonNull ANTSensorConnectionParams connectionParams,

            @NonNull BaseDevice.Observer observer) {
        super(context, connectionParams, observer);

        L = new Logger("ANTDeviceStride:" + connectionParams.getDeviceNumber());
    }

    @Override
    public void init() {
        super.init();

        {
            // The helper lives only in this block; after registration this class keeps no
            // reference to it.
            RSCM_Helper rscmHelper = new RSCM_Helper(getHelperObserver());
            registerHelper(rscmHelper);
        }
    }

    @Override
    public String toString() {
        return "ANTDeviceStride [" + getDeviceNumber() + "]";
    }

    @Override
    protected void requestAccess(@NonNull Context context) {
        L.d(">> PCC requestAccess AntPlusStrideSdmPcc");
        // The third argument, 0, is the plugin's search proximity threshold. The access result
        // arrives later, through mPluginAccessResultReceiver.
        AntPlusStrideSdmPcc.requestAccess(context, getDeviceNumber(), 0,
                mPluginAccessResultReceiver, mDeviceStateChangeReceiver);
    }

    @NonNull
    @Override
    protected Logger L() {
        return L;
    }

}
