/*
 * Keeps a cache of tilt, target tilt, tilt mode, tilt limits, hub height, wheel base and device
 * availability for one device. It sends get and set commands through the inherited control point
 * write path, and updates the cache from packets passed to processPacket. Response packets change
 * a field only when success() is true, then report GET or SET success or failure to listeners.
 * Event packets overwrite the cache and report EVENT, except tilt-limit events whose minimum and
 * maximum are both zero. On connection it registers the capability and issues six get requests, so
 * the cache fills as replies arrive. Getters, listener changes and most of processPacket
 * synchronize on the same ML object.
 */
package com.ralrevio.connector.conn.characteristics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.KickrAdvanced;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.atcp.ATCPE_HubHeightChangedPacket;
import com.ralrevio.connector.packets.atcp.ATCPE_TargetTiltChangedPacket;
import com.ralrevio.connector.packets.atcp.ATCPE_TiltChangedPacket;
import com.ralrevio.connector.packets.atcp.ATCPE_TiltLimitsAvailablePacket;
import com.ralrevio.connector.packets.atcp.ATCPE_TiltLimitsChangedPacket;
import com.ralrevio.connector.packets.atcp.ATCPE_TiltModeChangedPacket;
import com.ralrevio.connector.packets.atcp.ATCPE_WheelBaseChangedPacket;
import com.ralrevio.connector.packets.atcp.ATCPR_GetHubHeightPacket;
import com.ralrevio.connector.packets.atcp.ATCPR_GetTargetTiltPacket;
import com.ralrevio.connector.packets.atcp.ATCPR_GetTiltLimitsPacket;
import com.ralrevio.connector.packets.atcp.ATCPR_GetTiltModePacket;
import com.ralrevio.connector.packets.atcp.ATCPR_GetTiltPacket;
import com.ralrevio.connector.packets.atcp.ATCPR_GetWheelBasePacket;
import com.ralrevio.connector.packets.atcp.ATCPR_SetHubHeightPacket;
import com.ralrevio.connector.packets.atcp.ATCPR_SetTargetTiltPacket;
import com.ralrevio.connector.packets.atcp.ATCPR_SetWheelBasePacket;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Implements the KickrAdvanced interface on top of ControlPointHelper. It relies on the superclass
 * for command writes, capability registration and the connection callback, and overrides
 * onDeviceConnected and clearListeners.
 */
public class KickrAdvanced_Helper extends ControlPointHelper implements KickrAdvanced {

    @NonNull
    private static final Logger L = new Logger("KickrAdvanced_Helper");

    /**
     * Groups every cached device value so all of them are read and written while holding the lock
     * on the single ML instance. Each field is null until a value arrives. An UNKNOWN tilt mode
     * sets some of them back to null.
     */
    private class MustLock {
        @Nullable Integer hubHeightMm;
        @Nullable Integer wheelBaseMm;
        @Nullable Double targetTilt;
        @Nullable Double tilt;
        @Nullable Double tiltLimitMin;
        @Nullable Double tiltLimitMax;
        @Nullable TiltMode tiltMode;
        /**
         * Never read from a packet field. It is derived from tilt mode: false for UNKNOWN and true
         * for any other mode.
         */
        @Nullable Boolean deviceAvailable;
    }

    /**
     * Notify loops iterate a snapshot of this set, so a listener that adds or removes listeners
     * during a callback does not cause a ConcurrentModificationException. Adding the same listener
     * twice has no effect.
     */
    @NonNull
    private final CopyOnWriteArraySet<KickrAdvanced.Listener> mListeners = new CopyOnWriteArraySet<>();

    @NonNull
    private final MustLock ML = new MustLock();

    public KickrAdvanced_Helper(@NonNull Observer observer,
                                @NonNull BTLECharacteristic.Type defaultCharType) {
        // The superclass is always bound to the fixed advanced trainer control point
        // characteristic type.
        super(observer, BTLECharacteristic.Type.WAHOO_ADVANCED_TRAINER_CONTROL_POINT);
    }

    //
    // KickrAdvanced
    //

    @Override
    public void addListener(@NonNull KickrAdvanced.Listener listener) {
        // Taking ML makes this call wait while a processPacket branch is notifying under the lock,
        // so a listener added in the middle of an update starts with the next notification.
        synchronized (ML) {
            mListeners.add(listener);
        }
    }

    @Override
    @Nullable
    public Double getTilt() {
        // Set by a successful GetTilt response or a TiltChanged event. Reset to null when a tilt
        // mode event reports UNKNOWN.
        synchronized (ML) {
            return ML.tilt;
        }
    }

    @Override
    @Nullable
    public Boolean getDeviceAvailability() {
        // Stays null until the first tilt mode packet, whether a response or an event, has been
        // processed.
        synchronized (ML) {
            return ML.deviceAvailable;
        }
    }

    @Override
    @Nullable
    public Integer getHubHeight() {
        synchronized (ML) {
            return ML.hubHeightMm;
        }
    }

    @Override
    @Nullable
    public Double getTargetTilt() {
        // A GetTiltMode response or a tilt mode event that reports UNKNOWN sets this to null, even
        // after a successful target tilt packet.
        synchronized (ML) {
            return ML.targetTilt;
        }
    }

    @Override
    @Nullable
    public Double getTiltLimitMaximum() {
        synchronized (ML) {
            return ML.tiltLimitMax;
        }
    }

    @Override
    @Nullable
    public Double getTiltLimitMinimum() {
        // Zero for both limits is never stored, so this keeps its earlier value, or null, when the
        // device reports a 0/0 pair.
        synchronized (ML) {
            return ML.tiltLimitMin;
        }
    }

    @Override
    @Nullable
    public TiltMode getTiltMode() {
        synchronized (ML) {
            return ML.tiltMode;
        }
    }

    @Override
    @Nullable
    public Integer getWheelBase() {
        synchronized (ML) {
            return ML.wheelBaseMm;
        }
    }

    /**
     * Dispatches on getType() and casts to the matching packet class. Any other packet type
     * matches no case and is ignored. Response branches notify listeners while holding ML, while
     * most event branches release the lock before notifying.
     */
    @Override
    public void processPacket(@NonNull Packet packet) {
        switch (packet.getType()) {
            case ATCPR_SetHubHeightPacket:
                synchronized (ML) {
                    ATCPR_SetHubHeightPacket p = (ATCPR_SetHubHeightPacket) packet;
                    boolean success = p.success();
                    // On failure the cache keeps its old value, and listeners get that old value,
                    // possibly null, with SET_FAILED. For example, with a cached 600 and a failed
                    // set of 650, listeners receive SET_FAILED and 600.
                    if (success) ML.hubHeightMm = p.getHubHeight();
                    notifyHubHeight(success ? KickrAdvancedEventType.SET_SUCCESS : KickrAdvancedEventType.SET_FAILED, ML.hubHeightMm);
                }
                break;
            case ATCPR_SetWheelBasePacket:
                synchronized (ML) {
                    ATCPR_SetWheelBasePacket p = (ATCPR_SetWheelBasePacket) packet;
                    boolean success = p.success();
                    if (success) ML.wheelBaseMm = p.getWheelBaseMm();
                    notifyWheelBase(success ? KickrAdvancedEventType.SET_SUCCESS : KickrAdvancedEventType.SET_FAILED, ML.wheelBaseMm);
                }
                break;
            case ATCPR_SetTargetTiltPacket:
                synchronized (ML) {
                    ATCPR_SetTargetTiltPacket p = (ATCPR_SetTargetTiltPacket) packet;
                    boolean success = p.success();
                    if (success) ML.targetTilt = p.getTargetTilt();
                    notifyTargetTilt(success ? KickrAdvancedEventType.SET_SUCCESS : KickrAdvancedEventType.SET_FAILED, ML.targetTilt);
                }
                break;
            case ATCPR_GetHubHeightPacket:
                synchronized (ML) {
                    ATCPR_GetHubHeightPacket p = (ATCPR_GetHubHeightPacket) packet;
                    boolean success = p.success();
                    // Same pattern as the set branches, but reported as GET_SUCCESS or GET_FAILED.
                    // A failed get sends the previous cached value.
                    if (success) ML.hubHeightMm = p.getHubHeight();
                    notifyHubHeight(success ? KickrAdvancedEventType.GET_SUCCESS : KickrAdvancedEventType.GET_FAILED, ML.hubHeightMm);
                }
                break;
            case ATCPR_GetWheelBasePacket:
                synchronized (ML) {
                    ATCPR_GetWheelBasePacket p = (ATCPR_GetWheelBasePacket) packet;
                    boolean success = p.success();
                    if (success) ML.wheelBaseMm = p.getWheelBase();
                    notifyWheelBase(success ? KickrAdvancedEventType.GET_SUCCESS : KickrAdvancedEventType.GET_FAILED, ML.wheelBaseMm);
                }
                break;
            case ATCPR_GetTargetTiltPacket:
                synchronized (ML) {
                    ATCPR_GetTargetTiltPacket p = (ATCPR_GetTargetTiltPacket) packet;
                    boolean success = p.success();
                    if (success) ML.targetTilt = p.getTargetTilt();
                    notifyTargetTilt(success ? KickrAdvancedEventType.GET_SUCCESS : KickrAdvancedEventType.GET_FAILED, ML.targetTilt);
                }
                break;
            case ATCPR_GetTiltPacket:
                synchronized (ML) {
                    ATCPR_GetTiltPacket p = (ATCPR_GetTiltPacket) packet;
                    boolean success = p.success();
                    if (success) ML.tilt = p.getTilt();
                    notifyTilt(success ? KickrAdvancedEventType.GET_SUCCESS : KickrAdvancedEventType.GET_FAILED, ML.tilt);
                }
                break;
            case ATCPR_GetTiltModePacket:
                synchronized (ML) {
                    ATCPR_GetTiltModePacket p = (ATCPR_GetTiltModePacket) packet;
                    boolean success = p.success();
                    // Availability is notified here only on a change from a known value. If
                    // deviceAvailable was null, the first response just records it without a
                    // callback. For example, null followed by mode UNKNOWN gives false with no
                    // availability notification.
                    if (success) {
                        ML.tiltMode = p.getTiltMode();
                        if (ML.tiltMode == TiltMode.UNKNOWN) {
                            // Only targetTilt is cleared here. Tilt and the tilt limits keep their
                            // cached values.
                            ML.targetTilt = null;

                            if (ML.deviceAvailable != null && ML.deviceAvailable) {
                                notifyDeviceAvailability(false);
                            }
                            ML.deviceAvailable = false;
                        } else {
                            if (ML.deviceAvailable != null && !ML.deviceAvailable) {
                                notifyDeviceAvailability(true);
                            }
                            ML.deviceAvailable = true;
                        }
                    }
                    // Runs on failure too. It then reports GET_FAILED with the unchanged cached
                    // mode.
                    notifyTiltMode(success ? KickrAdvancedEventType.GET_SUCCESS : KickrAdvancedEventType.GET_FAILED, ML.tiltMode);
                }
                break;
            case ATCPR_GetTiltLimitsPacket: {
                synchronized (ML) {
                    ATCPR_GetTiltLimitsPacket p = (ATCPR_GetTiltLimitsPacket) packet;
                    boolean success = p.success();
                    // The limits are read before the success check. Listeners get these raw packet
                    // values, not the cached ones, even on failure.
                    double minimumTilt = p.getMinimumTilt();
                    double maximumTilt = p.getMaximumTilt();
                    if (success) {
                        // A 0/0 pair is treated as no usable limits and the cache stays unchanged.
                        // The notify call below still runs, so listeners receive GET_SUCCESS with
                        // 0.0 and 0.0.
                        if (minimumTilt == 0 && maximumTilt == 0) {
                            L.i("processPacket ATCPR_GetTiltLimitsPacket both min and max are 0");
                        } else {
                            ML.tiltLimitMin = minimumTilt;
                            ML.tiltLimitMax = maximumTilt;
                        }
                    }
                    notifyTiltLimits(success ? KickrAdvancedEventType.GET_SUCCESS : KickrAdvancedEventType.GET_FAILED, minimumTilt, maximumTilt);
                }
            }
            break;
            // Event branches read the packet value outside the lock and notify after releasing ML,
            // so listeners run without the lock held. They receive the local value rather than
            // re-reading the cache.
            case ATCPE_HubHeightChangedPacket: {
                ATCPE_HubHeightChangedPacket p = (ATCPE_HubHeightChangedPacket) packet;
                int hubHeightMm = p.getHubHeight();
                synchronized (ML) {
                    ML.hubHeightMm = hubHeightMm;
                }
                notifyHubHeight(KickrAdvancedEventType.EVENT, hubHeightMm);
            }
            break;
            case ATCPE_WheelBaseChangedPacket: {
                ATCPE_WheelBaseChangedPacket p = (ATCPE_WheelBaseChangedPacket) packet;
                int wheelBaseMm = p.getWheelBase();
                synchronized (ML) {
                    ML.wheelBaseMm = wheelBaseMm;
                }
                notifyWheelBase(KickrAdvancedEventType.EVENT, wheelBaseMm);
            }
            break;
            case ATCPE_TargetTiltChangedPacket: {
                ATCPE_TargetTiltChangedPacket p = (ATCPE_TargetTiltChangedPacket) packet;
                double tilt = p.getTargetTilt();
                synchronized (ML) {
                    ML.targetTilt = tilt;
                }
                notifyTargetTilt(KickrAdvancedEventType.EVENT, tilt);
            }
            break;
            case ATCPE_TiltChangedPacket: {
                ATCPE_TiltChangedPacket p = (ATCPE_TiltChangedPacket) packet;
                double tilt = p.getTilt();
                synchronized (ML) {
                    ML.tilt = tilt;
                }
                notifyTilt(KickrAdvancedEventType.EVENT, tilt);
            }
            break;
            case ATCPE_TiltModeChangedPacket: {
                ATCPE_TiltModeChangedPacket p = (ATCPE_TiltModeChangedPacket) packet;
                // The local tiltMode is the value passed to listeners after the lock is released.
                TiltMode tiltMode = p.getTiltMode();
                synchronized (ML) {
                    ML.tiltMode = p.getTiltMode();
                    // UNKNOWN clears target tilt, tilt and both limits, so the getters return null
                    // until new values arrive.
                    if (ML.tiltMode == TiltMode.UNKNOWN) {
                        ML.targetTilt = null;
                        ML.tilt = null;
                        ML.tiltLimitMax = null;
                        ML.tiltLimitMin = null;
                        // Unlike the response branch, a null previous availability also triggers a
                        // callback. The first tilt mode event therefore always produces an
                        // availability notification. For example, null followed by UNKNOWN
                        // notifies false, and null followed by any other mode notifies true.
                        if ((ML.deviceAvailable == null) ||
                                ML.deviceAvailable) {
                            notifyDeviceAvailability(false);
                        }
                        ML.deviceAvailable = false;
                    } else {
                        if ((ML.deviceAvailable == null) ||
                                !ML.deviceAvailable) {
                            notifyDeviceAvailability(true);
                        }
                        ML.deviceAvailable = true;
                    }
                }
                notifyTiltMode(KickrAdvancedEventType.EVENT, tiltMode);
            }
            break;
            case ATCPE_TiltLimitsChangedPacket: {
                ATCPE_TiltLimitsChangedPacket p = (ATCPE_TiltLimitsChangedPacket) packet;
                synchronized (ML) {
                    double minimumTilt = p.getMinimumTilt();
                    double maximumTilt = p.getMaximumTilt();
                    // A 0/0 pair is logged and dropped without any listener notification, unlike
                    // the response branch. Non-zero pairs notify with the newly cached values
                    // while still holding ML.
                    if (minimumTilt == 0 && maximumTilt == 0) {
                        L.i("processPacket ATCPE_TiltLimitsChangedPacket both min and max are 0");
                    } else {
                        ML.tiltLimitMin = minimumTilt;
                        ML.tiltLimitMax = maximumTilt;
                        notifyTiltLimits(KickrAdvancedEventType.EVENT, ML.tiltLimitMin, ML.tiltLimitMax);
                    }
                }
            }
            break;
            // Handled the same way as a limits-changed event: 0/0 is ignored and other pairs are
            // cached and reported as EVENT.
            case ATCPE_TiltLimitsAvailablePacket: {
                ATCPE_TiltLimitsAvailablePacket p = (ATCPE_TiltLimitsAvailablePacket) packet;
                synchronized (ML) {
                    double minimumTilt = p.getMinimumTilt();
                    double maximumTilt = p.getMaximumTilt();
                    if (minimumTilt == 0 && maximumTilt == 0) {
                        L.i("processPacket ATCPE_TiltLimitsAvailablePacket both min and max are 0");
                    } else {
                        ML.tiltLimitMin = minimumTilt;
                        ML.tiltLimitMax = maximumTilt;
                        notifyTiltLimits(KickrAdvancedEventType.EVENT, ML.tiltLimitMin, ML.tiltLimitMax);
                    }
                }
            }
            break;
        }

    }

    @Override
    public void removeListener(@NonNull KickrAdvanced.Listener listener) {
        // Uses the same lock as addListener, so removal waits for any notification running under
        // ML to finish.
        synchronized (ML) {
            mListeners.remove(listener);
        }
    }

    /**
     * Returns the success() of the write result only. The cached tilt changes later, when an
     * ATCPR_GetTiltPacket reaches processPacket. The packet type passed here is the same one that
     * processPacket handles for the reply.
     */
    @Override
    public boolean sendGetTilt() {
        L.d("sendGetTilt");
        byte data = ATCPR_GetTiltPacket.encode();
        return executeWriteCommand(data, Packet.Type.ATCPR_GetTiltPacket).success();
    }

    @Override
    public boolean sendGetHubHeight() {
        L.d("sendGetHubHeight");
        byte data = ATCPR_GetHubHeightPacket.encode();
        return executeWriteCommand(data, Packet.Type.ATCPR_GetHubHeightPacket).success();
    }

    @Override
    public boolean sendGetTargetTilt() {
        L.d("sendGetTargetTilt");
        byte data = ATCPR_GetTargetTiltPacket.encode();
        return executeWriteCommand(data, Packet.Type.ATCPR_GetTargetTiltPacket).success();
    }

    @Override
    public boolean sendGetTiltLimits() {
        L.d("sendGetTiltLimits");
        byte data = ATCPR_GetTiltLimitsPacket.encode();
        return executeWriteCommand(data, Packet.Type.ATCPR_GetTiltLimitsPacket).success();
    }

    /**
     * The reply to this request also drives deviceAvailable and, for UNKNOWN, clears targetTilt.
     */
    @Override
    public boolean sendGetTiltMode() {
        L.d("sendGetTiltMode");
        byte data = ATCPR_GetTiltModePacket.encode();
        return executeWriteCommand(data, Packet.Type.ATCPR_GetTiltModePacket).success();
    }

    @Override
    public boolean sendGetWheelBase() {
        L.d("sendGetWheelBase");
        byte data = ATCPR_GetWheelBasePacket.encode();
        return executeWriteCommand(data, Packet.Type.ATCPR_GetWheelBasePacket).success();
    }

    /**
     * Does not touch the cache. hubHeightMm changes only when a successful set or get response, or
     * a hub height change event, is processed.
     */
    @Override
    public boolean sendSetHubHeight(int hubHeightMm) {
        L.d("sendSetHubHeight", hubHeightMm);
        byte[] data = ATCPR_SetHubHeightPacket.encode(hubHeightMm);
        return executeWriteCommand(data, Packet.Type.ATCPR_SetHubHeightPacket).success();
    }

    /**
     * The requested tilt is cached only if the ATCPR_SetTargetTiltPacket response reports success.
     */
    @Override
    public boolean sendSetTargetTilt(double tiltDegrees) {
        L.d("sendSetTargetTilt", tiltDegrees);
        byte[] data = ATCPR_SetTargetTiltPacket.encode(tiltDegrees);
        return executeWriteCommand(data, Packet.Type.ATCPR_SetTargetTiltPacket).success();
    }

    @Override
    public boolean sendSetWheelBase(int wheelBaseMm) {
        L.d("sendSetWheelBase", wheelBaseMm);
        byte[] data = ATCPR_SetWheelBasePacket.encode(wheelBaseMm);
        return executeWriteCommand(data, Packet.Type.ATCPR_SetWheelBasePacket).success();
    }

    //
    // ControlPointHelper
    //

    @Override
    protected void clearListeners() {
        // Clears under ML for the same ordering reason as add and remove.
        synchronized (ML) {
            mListeners.clear();
        }
    }

    @Override
    public String toString() {
        return "KickrAdvanced_Helper []";
    }

    /**
     * Calls super first, then registers the capability, then queues the six queries. Their boolean
     * results are ignored, so a failed write just leaves that field null. Tilt mode is requested
     * first; if its reply reports UNKNOWN it clears targetTilt, and a target tilt reply processed
     * afterwards fills it again.
     */
    @Override
    protected void onDeviceConnected() {
        super.onDeviceConnected();

        registerCapability(Capability.CapabilityType.KickrAdvanced);

        sendGetTiltMode();
        sendGetHubHeight();
        sendGetTargetTilt();
        sendGetTilt();
        sendGetWheelBase();
        sendGetTiltLimits();
    }

    /**
     * Called from both tilt mode branches only when availability flips, or from the event branch
     * when it was null. A listener that throws stops the loop, so later listeners are skipped and
     * the exception leaves processPacket.
     */
    private void notifyDeviceAvailability(boolean deviceAvailability) {
        L.v("notifyDeviceAvailability", deviceAvailability);
        for (KickrAdvanced.Listener listener : mListeners) {
            listener.onDeviceAvailability(deviceAvailability);
        }
    }

    /**
     * Receives the cached value, which may be null after a failed response, or the raw event
     * value.
     */
    private void notifyHubHeight(@NonNull KickrAdvancedEventType eventType, @Nullable Integer hubHeightMm) {
        L.v("notifyHubHeight", eventType, hubHeightMm);
        for (KickrAdvanced.Listener listener : mListeners) {
            listener.onHubHeight(eventType, hubHeightMm);
        }
    }

    private void notifyTargetTilt(@NonNull KickrAdvancedEventType eventType, @Nullable Double tile) {
        L.v("notifyTargetTilt", eventType, tile);
        for (KickrAdvanced.Listener listener : mListeners) {
            listener.onTargetTilt(eventType, tile);
        }
    }

    private void notifyTilt(@NonNull KickrAdvancedEventType eventType, @Nullable Double tile) {
        L.v("notifyTilt", eventType, tile);
        for (KickrAdvanced.Listener listener : mListeners) {
            listener.onTilt(eventType, tile);
        }
    }

    private void notifyTiltMode(@NonNull KickrAdvancedEventType eventType, @Nullable TiltMode tiltMode) {
        L.v("notifyTiltMode", eventType, tiltMode);
        for (KickrAdvanced.Listener listener : mListeners) {
            listener.onTiltMode(eventType, tiltMode);
        }
    }

    /**
     * Receives either the cached limits, for events, or the raw packet values, for a GetTiltLimits
     * response, including 0/0 pairs and values from failed responses.
     */
    private void notifyTiltLimits(@NonNull KickrAdvancedEventType eventType, @Nullable Double minTilt, @Nullable Double maxTilt) {
        L.v("notifyTiltLimits", eventType, minTilt, maxTilt);
        for (KickrAdvanced.Listener listener : mListeners) {
            listener.onTiltLimits(eventType, maxTilt, minTilt);
        }
    }

    /**
     * Same delivery pattern as the other notify methods. Callers in response branches hold ML
     * while this loop runs.
     */
    private void notifyWheelBase(@NonNull KickrAdvancedEventType eventType, @Nullable Integer wheelBaseMm) {
        L.v("notifyWheelBase", eventType, wheelBaseMm);
        for (KickrAdvanced.Listener listener : mListeners) {
            listener.onWheelBase(eventType, wheelBaseMm);
        }
    }

}
