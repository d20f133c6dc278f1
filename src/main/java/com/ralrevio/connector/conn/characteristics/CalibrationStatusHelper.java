/*
 * Reads the trainer's calibration capabilities over the control point and answers queries from the
 * last successful reply. On connection it registers the CalibrationStatus capability and
 * immediately sends the read request. processPacket stores a successful reply under ML and posts
 * it to every listener on the callback handler; a failed reply posts null and keeps the earlier
 * data. The isRequired and isSupported queries return null until a reply has been stored, and the
 * overloads that take a default turn that null into the caller's fallback.
 */
package com.ralrevio.connector.conn.characteristics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.CalibrationStatus;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.BTLEQueueResult;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_ReadTrainerCalibrationCapabilitiesPacket;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Control point helper providing the {@link CalibrationStatus} capability.
 */
public class CalibrationStatusHelper extends ControlPointHelper implements CalibrationStatus {

    @NonNull
    private static final Logger L = new Logger("CalibrationStatusHelper");

    /**
     * Holds the stored reply; every read and write of it here goes through synchronized(ML).
     */
    @NonNull
    private final MustLock ML = new MustLock();
    /**
     * Package-private copy-on-write set. Notification iterates a snapshot, so changes made during
     * a callback do not disturb the loop.
     */
    @NonNull
    CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<>();

    /**
     * Creates a new helper.
     *
     * @param observer         required for callbacks on incoming packets
     * @param controlPointType the control point type
     */
    public CalibrationStatusHelper(@NonNull ControlPointHelper.Observer observer,
                                   @NonNull BTLECharacteristic.Type controlPointType) {
        super(observer, controlPointType);
    }

    @Override
    public void addListener(@NonNull Listener listener) {
        L.i("addListener");
        mListeners.add(listener);
    }

    @Nullable
    @Override
    public Boolean isRequired(@NonNull CalibrationType calibrationType) {
        synchronized (ML) {
            if (ML.calibrationStatusData == null) {
                return null;
            } else {
                // Delegates to the stored reply packet, which doubles as the
                // CalibrationStatus.Data.
                return ML.calibrationStatusData.isRequired(calibrationType);
            }
        }
    }

    @Override
    public boolean isRequired(@NonNull CalibrationType calibrationType, boolean def) {
        Boolean isRequired = isRequired(calibrationType);
        // Example: before any reply, isRequired returns null, so isRequired(type, true) yields
        // true. After a reply, it yields the reported value whatever def is.
        return isRequired != null ? isRequired : def;
    }

    @Override
    @Nullable
    public Boolean isSupported(@NonNull CalibrationType calibrationType) {
        synchronized (ML) {
            if (ML.calibrationStatusData == null) {
                return null;
            } else {
                return ML.calibrationStatusData.isSupported(calibrationType);
            }
        }
    }

    @Override
    public boolean isSupported(@NonNull CalibrationType calibrationType, boolean def) {
        Boolean isSupported = isSupported(calibrationType);
        return isSupported != null ? isSupported : def;
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        // Only the calibration capabilities reply is handled; every other packet type is ignored.
        switch (packet.getType()) {
            case CPMCPWR_ReadTrainerCalibrationCapabilitiesPacket:
                CPMCPWR_ReadTrainerCalibrationCapabilitiesPacket p = (CPMCPWR_ReadTrainerCalibrationCapabilitiesPacket) packet;
                // A failed reply leaves any earlier stored data in place, so queries keep
                // answering from it while listeners receive null.
                if (p.success()) {
                    synchronized (ML) {
                        ML.calibrationStatusData = p;
                        // The post happens while the lock is held, but listeners run later on the
                        // callback handler, after the lock has been released.
                        notifyReadCalibrationStatus(ML.calibrationStatusData);
                    }
                } else {
                    notifyReadCalibrationStatus(null);
                }
                break;
        }
    }

    @Override
    public void removeListener(@NonNull Listener listener) {
        L.i("removeListener");
        mListeners.remove(listener);
    }

    @Override
    public boolean sendGetCalibrationStatus() {
        L.i("sendGetCalibrationStatus");
        byte[] req = CPMCPWR_ReadTrainerCalibrationCapabilitiesPacket.encodeRequest();
        BTLEQueueResult result = executeWriteCommand(req, Packet.Type.CPMCPWR_ReadTrainerCalibrationCapabilitiesPacket);
        // True means the request was queued, not that a reply arrived.
        return result.success();
    }

    @Override
    protected void clearListeners() {
        L.i("clearListeners");
        mListeners.clear();
    }

    @Override
    protected void onDeviceConnected() {
        super.onDeviceConnected();

        registerCapability(CapabilityType.CalibrationStatus);

        // The result is dropped here. If queueing fails, no status is stored until a later
        // explicit sendGetCalibrationStatus succeeds.
        sendGetCalibrationStatus();
    }

    private void notifyReadCalibrationStatus(@Nullable final CalibrationStatus.Data calibrationStatusData) {
        L.i("notifyReadCalibrationStatus", calibrationStatusData);
        // Posts even when no listeners are registered; the loop then does nothing.
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onCalibrationStatus(calibrationStatusData);
                }
            }
        });
    }

    private class MustLock {
        @Nullable
        CalibrationStatus.Data calibrationStatusData;
    }

}
