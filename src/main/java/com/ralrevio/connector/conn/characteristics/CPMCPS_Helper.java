/*
 * Drives the cycling power control point for manual zero calibration and crank length. Each send
 * method encodes a request and queues it as a write; processPacket later receives the typed
 * replies, updates state under the shared ML lock, and posts listener callbacks to the callback
 * handler. A feature packet records whether setting the crank length is supported, and
 * sendSetCrankLength refuses to write until that flag is known to be true. The crank length is
 * kept as a PendingValue: a set request stores the requested length as pending, a successful set
 * reply confirms it, and a get reply confirms the device's reported length directly. On connection
 * the helper registers both capabilities and reads the power meter feature characteristic.
 */
package com.ralrevio.connector.conn.characteristics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CrankLength;
import com.ralrevio.connector.capabilities.ManualZeroCalibration;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpm_csc.cpmf.CPMCPF_Packet;
import com.ralrevio.connector.packets.cpm_csc.cpmsps.CPMCPSR_GetCrankLengthPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmsps.CPMCPSR_SetCrankLengthPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmsps.CPMCPSR_StartSensorOffsetPacket;
import com.ralrevio.connector.util.PendingValue;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Control point helper providing the manual zero calibration and crank length capabilities.
 */
public class CPMCPS_Helper extends ControlPointHelper implements com.ralrevio.connector.capabilities.ManualZeroCalibration, com.ralrevio.connector.capabilities.CrankLength {

    @NonNull
    private static final Logger L = new Logger("CPMCPS_Helper");

    /**
     * Holds the calibration result, the crank length and the set-support flag; the packet path
     * reads and writes them only while holding this lock.
     */
    @NonNull
    private final MustLock ML = new MustLock();
    /**
     * Each capability has its own listener set; CrankLength listeners receive the get, set and
     * support callbacks.
     */
    @NonNull
    private final CopyOnWriteArraySet<com.ralrevio.connector.capabilities.ManualZeroCalibration.Listener> mManualZeroCalibrationListeners = new CopyOnWriteArraySet<>();
    @NonNull
    private final CopyOnWriteArraySet<com.ralrevio.connector.capabilities.CrankLength.Listener> mCrankLengthListeners = new CopyOnWriteArraySet<>();

    /**
     * Creates a new helper.
     *
     * @param observer            required for callbacks on incoming packets
     * @param controlPointType    the control point type
     */
    public CPMCPS_Helper(
            @NonNull ControlPointHelper.Observer observer,
            @NonNull BTLECharacteristic.Type controlPointType) {

        super(observer, controlPointType);
    }

    @Override
    public void addListener(@NonNull com.ralrevio.connector.capabilities.ManualZeroCalibration.Listener listener) {
        mManualZeroCalibrationListeners.add(listener);
    }

    @Override
    public void addListener(@NonNull com.ralrevio.connector.capabilities.CrankLength.Listener listener) {
        mCrankLengthListeners.add(listener);
    }

    @Override
    public Distance getCrankLength() {
        synchronized (ML) {
            // Reports the confirmed side of the PendingValue, which only a successful get or set
            // reply updates; a length that has only been requested is not returned here.
            return ML.crankLength.getConfirmed();
        }
    }

    @Override
    public ManualZeroCalibrationResult getManualZeroCalibrationResult() {
        synchronized (ML) {
            // Only a successful calibration reply replaces this value. A failed reply leaves the
            // previous result in place, and the value is null before the first success.
            return ML.manualZeroCalibrationResult;
        }
    }

    @Override
    public void processPacket(@NonNull com.ralrevio.connector.packets.Packet packet) {
        synchronized (ML) {
            // Any packet type not listed falls through the switch untouched, so packets meant for
            // other helpers are ignored.
            switch (packet.getType()) {
                case CPMCPF_Packet:
                    final CPMCPF_Packet cpmcpf_packet = (CPMCPF_Packet) packet;
                    synchronized (ML) {
                        // The flag stays null until a feature packet arrives, and
                        // sendSetCrankLength treats that null as unsupported.
                        ML.isSetCrankLengthSupported = cpmcpf_packet.isSetCrankLengthSupported();
                        // Listeners are told the flag on every feature packet, even when it has
                        // not changed.
                        notifySetCrankLengthSupport(ML.isSetCrankLengthSupported);
                    }
                    break;
                case CPMCPSR_StartSensorOffsetPacket:
                    final CPMCPSR_StartSensorOffsetPacket manualZeroCalibrationResult = (CPMCPSR_StartSensorOffsetPacket) packet;
                    // On failure the callback carries null rather than the failed packet, and the
                    // stored result is not touched.
                    if (manualZeroCalibrationResult.success()) {
                        ML.manualZeroCalibrationResult = manualZeroCalibrationResult;
                        notifyManualZeroCalibrationResult(true, manualZeroCalibrationResult);
                    } else {
                        notifyManualZeroCalibrationResult(false, null);
                    }
                    break;
                case CPMCPSR_SetCrankLengthPacket:
                    CPMCPSR_SetCrankLengthPacket setCrankLengthPacket = (CPMCPSR_SetCrankLengthPacket) packet;
                    if (setCrankLengthPacket.success()) {
                        // Confirms the length that was stored as pending when the set request was
                        // queued, then reports that confirmed value.
                        ML.crankLength.confirm();
                        notifySetCrankLengthResult(true, ML.crankLength.getConfirmed());
                    } else {
                        notifySetCrankLengthResult(false, null);
                    }
                    break;
                case CPMCPSR_GetCrankLengthPacket:
                    CPMCPSR_GetCrankLengthPacket getCrankLengthPacket = (CPMCPSR_GetCrankLengthPacket) packet;
                    if (getCrankLengthPacket.success()) {
                        // Example: a reply reporting 172.5 mm becomes a Distance of 172.5 mm,
                        // which is stored as the confirmed length and passed to listeners
                        // unchanged.
                        double crankLengthMm = getCrankLengthPacket.getCrankLengthMm();
                        Distance crankLength = Distance.fromMillimeters(crankLengthMm);
                        ML.crankLength.confirm(crankLength);
                        notifyGetCrankLengthResult(true, crankLength);
                    } else {
                        notifyGetCrankLengthResult(false, null);
                    }
                    break;
            }
        }
    }

    @Override
    public void removeListener(@NonNull com.ralrevio.connector.capabilities.ManualZeroCalibration.Listener listener) {
        mManualZeroCalibrationListeners.remove(listener);
    }

    @Override
    public void removeListener(@NonNull com.ralrevio.connector.capabilities.CrankLength.Listener listener) {
        mCrankLengthListeners.remove(listener);
    }

    @Override
    public boolean sendGetCrankLength() {
        L.d("sendGetCrankLength");
        byte[] data = CPMCPSR_GetCrankLengthPacket.encodeRequest();
        // True means only that the write was queued; the length itself arrives later through
        // processPacket and onGetCrankLengthResponse.
        return executeWriteCommand(data, Packet.Type.CPMCPSR_GetCrankLengthPacket).success();
    }

    @Override
    public boolean sendSetCrankLength(@NonNull Distance crankLength) {
        L.d("sendSetCrankLength", crankLength);
        // Null, meaning no feature packet yet, is treated the same as false, so no request is
        // written before support is known.
        if (ML.isSetCrankLengthSupported != null && ML.isSetCrankLengthSupported == true) {
            // The request is encoded outside the lock; only the queueing and the pending update
            // run under ML.
            double crankLengthMm = crankLength.asMillimeters();
            byte[] data = CPMCPSR_SetCrankLengthPacket.encodeRequest(crankLengthMm);
            boolean ok;
            synchronized (ML) {
                ok = executeWriteCommand(data, Packet.Type.CPMCPSR_SetCrankLengthPacket).success();
                // The length becomes pending only after the write was queued. If queueing fails, the
                // stored length is left as it was. ML is held throughout, so the reply is processed
                // only after the pending value is stored.
                if (ok) {
                    ML.crankLength.pending(crankLength);
                }
            }
            return ok;
        } else {
            L.w("sendSetCrankLength not allowed");
            return false;
        }
    }

    @Override
    public Boolean isSetCrankLengthSupported() {
        synchronized (ML) {
            // Null means no feature packet has been processed yet, which is different from a
            // device that reports no support.
            return ML.isSetCrankLengthSupported;
        }
    }

    @Override
    public boolean sendStartManualZeroCalibration() {
        L.d("sendStartManualZeroConfiguration");
        synchronized (ML) {
            final byte[] data = CPMCPSR_StartSensorOffsetPacket.encodeRequest();
            // As with the other send methods, the result only reports whether the write was
            // queued; the calibration outcome comes later through onManualZeroCalibrationResult.
            return executeWriteCommand(data, Packet.Type.CPMCPSR_StartSensorOffsetPacket).success();
        }
    }

    @Override
    protected void clearListeners() {
        mManualZeroCalibrationListeners.clear();
        mCrankLengthListeners.clear();
    }

    @Override
    protected void onDeviceConnected() {
        super.onDeviceConnected();
        // The base class adds each type only once, so a reconnect does not notify the observer
        // again for these types.
        registerCapability(CapabilityType.ManualZeroCalibration);
        registerCapability(CapabilityType.CrankLength);
        // The feature read is issued on every connection, after the capabilities are registered.
        executeReadCommand(BTLECharacteristic.Type.CYC_POWER_METER_FEATURE);
    }

    private void notifyGetCrankLengthResult(final boolean success, final @Nullable Distance crankLength) {
        L.i("notifyGetCrankLengthResult", success, crankLength);
        // With no listeners nothing is posted. Otherwise the loop runs later on the callback
        // handler, over whatever listeners are registered when it runs.
        if (mCrankLengthListeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (CrankLength.Listener listener : mCrankLengthListeners) {
                    listener.onGetCrankLengthResponse(success, crankLength);
                }
            }
        });
    }

    private void notifyManualZeroCalibrationResult(final boolean success, final @Nullable ManualZeroCalibrationResult manualZeroCalibrationResult) {
        L.i("notifyManualZeroCalibrationResult", success, manualZeroCalibrationResult);
        if (mManualZeroCalibrationListeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ManualZeroCalibration.Listener listener : mManualZeroCalibrationListeners) {
                    listener.onManualZeroCalibrationResult(success, manualZeroCalibrationResult);
                }
            }
        });
    }

    private void notifySetCrankLengthResult(final boolean success, final @Nullable Distance crankLength) {
        L.i("notifySetCrankLengthResult", success, crankLength);
        if (mCrankLengthListeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (CrankLength.Listener listener : mCrankLengthListeners) {
                    listener.onSetCrankLengthResponse(success, crankLength);
                }
            }
        });
    }

    private void notifySetCrankLengthSupport(final boolean supported) {
        L.v("notifySetCrankLengthSupport", supported);
        if (mCrankLengthListeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (CrankLength.Listener listener : mCrankLengthListeners) {
                    listener.onSetCrankLengthSupported(supported);
                }
            }
        });
    }

    /**
     * Both nullable fields start as null, meaning no reply or feature packet yet. crankLength is
     * created up front, so it is never null.
     */
    private static class MustLock {
        ManualZeroCalibrationResult manualZeroCalibrationResult;
        @NonNull
        PendingValue<Distance> crankLength = new PendingValue<>();
        Boolean isSetCrankLengthSupported;
    }

}
