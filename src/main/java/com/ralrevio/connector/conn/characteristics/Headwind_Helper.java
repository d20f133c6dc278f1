/*
 * Keeps a cache of a fan device's mode, fan speed and six-field configuration, fills it from
 * control point packets, and forwards each result to registered listeners. Each send method
 * encodes a request and writes it through executeWriteCommand from ControlPointHelper. Its boolean
 * reports only that write, and the device's answer is handled when it reaches processPacket.
 * processPacket updates the MustLock cache under its monitor and calls the matching notify method
 * while still holding it. onDeviceConnected requests the configuration, because
 * sendSetConfiguration can only merge with cached values and otherwise re-requests them and
 * returns false.
 */
package com.ralrevio.connector.conn.characteristics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.log.Log;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.Headwind;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.hcp.HCPE_FanSpeedPacket;
import com.ralrevio.connector.packets.hcp.HCPE_ModePacket;
import com.ralrevio.connector.packets.hcp.HCPR_GetConfigPacket;
import com.ralrevio.connector.packets.hcp.HCPR_GetFanSpeedPacket;
import com.ralrevio.connector.packets.hcp.HCPR_GetModePacket;
import com.ralrevio.connector.packets.hcp.HCPR_ResetConfigPacket;
import com.ralrevio.connector.packets.hcp.HCPR_SetConfigPacket;
import com.ralrevio.connector.packets.hcp.HCPR_SetFanSpeedPacket;
import com.ralrevio.connector.packets.hcp.HCPR_SetModePacket;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * BT Connector Headwind implementation.
 */
public class Headwind_Helper extends ControlPointHelper implements Headwind {

    /**
     * Tag passed to every Log call in this class.
     */
    @NonNull
    private static final String TAG = "Headwind_Helper";

    /**
     * CopyOnWriteArraySet iterates a snapshot, so a listener may add or remove listeners during a
     * callback without a ConcurrentModificationException. Adding an equal listener twice leaves
     * one entry.
     */
    @NonNull
    private final CopyOnWriteArraySet<Listener> mListeners;

    /**
     * Both the holder of all cached values and the monitor that guards them.
     */
    @NonNull
    private final MustLock ML;

    /**
     * Cached device state. Every read and write holds the ML monitor. null means the value has not
     * been received yet.
     */
    private class MustLock {
        /**
         * Null until the first successful mode reply or mode event.
         */
        @Nullable
        Integer mode;

        /**
         * Null until the first successful fan speed reply or fan speed event.
         */
        @Nullable
        Double fanSpeedPercent;

        /**
         * The six configuration fields are written only together, in the get and set configuration
         * responses. So a non-null hrCeiling1 means all six have been received.
         */
        @Nullable
        Integer hrCeiling1;
        @Nullable
        Integer hrCeiling2;
        @Nullable
        Integer hrCeiling3;
        @Nullable
        Integer hrCeiling4;

        /**
         * Encoded after the four ceilings and in min-then-max order, while the notify and send
         * parameters list max before min.
         */
        @Nullable
        Integer fanSpeedMin;
        @Nullable
        Integer fanSpeedMax;

        /**
         * All fields start null, so every getter returns null until packets arrive.
         */
        public MustLock() {

        }
    }

    /**
     * Ties this helper to the headwind control point characteristic type and starts with no
     * listeners and an empty cache.
     */
    public Headwind_Helper(@NonNull Observer observer) {
        super(observer, BTLECharacteristic.Type.WAHOO_HEADWIND_CONTROL_POINT);
        mListeners = new CopyOnWriteArraySet<Listener>();
        ML = new MustLock();
    }

    // **********************************************************************************************
    // Headwind Methods
    // **********************************************************************************************

    @Override
    public void addListener(@NonNull Listener listener) {
        mListeners.add(listener);
    }

    @Override
    @Nullable
    public Integer getFanSpeedMax() {
        // Locking makes writes done by processPacket on another thread visible here. The returned
        // boxed value does not change afterwards, though the cache may.
        synchronized (ML) {
            return ML.fanSpeedMax;
        }
    }

    @Override
    @Nullable
    public Integer getFanSpeedMin() {
        synchronized (ML) {
            return ML.fanSpeedMin;
        }
    }

    @Override
    @Nullable
    public Double getFanSpeedPercent() {
        synchronized (ML) {
            return ML.fanSpeedPercent;
        }
    }

    @Override
    @Nullable
    public Integer getHrCeiling1() {
        // Each getter takes the lock separately, so reading all four ceilings in turn can mix
        // values from two configuration responses.
        synchronized (ML) {
            return ML.hrCeiling1;
        }
    }

    @Override
    @Nullable
    public Integer getHrCeiling2() {
        synchronized (ML) {
            return ML.hrCeiling2;
        }
    }

    @Override
    @Nullable
    public Integer getHrCeiling3() {
        synchronized (ML) {
            return ML.hrCeiling3;
        }
    }

    @Override
    @Nullable
    public Integer getHrCeiling4() {
        synchronized (ML) {
            return ML.hrCeiling4;
        }
    }

    @Override
    public Integer getMode() {
        // Null until a mode has been received.
        synchronized (ML) {
            return ML.mode;
        }
    }

    /**
     * Listeners run on the caller's thread. From processPacket this is while ML is held, so the
     * values passed match the cache. A listener that blocks waiting on another thread that needs
     * ML would stall both.
     */
    public void notifyConfiguration(int eventType, @Nullable Integer fanSpeedMax, @Nullable Integer fanSpeedMin,
                             @Nullable Integer hrCeiling1, @Nullable Integer hrCeiling2, @Nullable Integer hrCeiling3,
                             @Nullable Integer hrCeiling4) {
        // Logs the fields in ceiling-first order, the order used by HCPR_SetConfigPacket.encode,
        // not the parameter order.
        Log.v(TAG, "notifyConfiguration", eventType,
                "[" + hrCeiling1 + ", " + hrCeiling2 + ", " + hrCeiling3 + ", " + hrCeiling4 + ", "
                        + fanSpeedMin + ", " + fanSpeedMax + "]");

        for (Listener listener : mListeners) {
            listener.onConfiguration(eventType, fanSpeedMax, fanSpeedMin, hrCeiling1, hrCeiling2, hrCeiling3, hrCeiling4);
        }
    }

    /**
     * On a failed set or get the value passed is the previous cache entry, possibly null. Example:
     * cached 40.0 and a set fails, so listeners get event type 2 with 40.0.
     */
    public void notifyFanSpeedPercent(int eventType, @Nullable Double fanSpeedPercent) {
        Log.v(TAG, "notifyFanSpeedPercent", eventType, fanSpeedPercent);

        for (Listener listener : mListeners) {
            listener.onFanSpeedPercent(eventType, fanSpeedPercent);
        }
    }

    /**
     * Like notifyFanSpeedPercent: on failure listeners receive the mode already cached, not the
     * one requested.
     */
    public void notifyMode(int eventType, @Nullable Integer mode) {
        Log.v(TAG, "notifyMode", eventType, mode);

        for (Listener listener : mListeners) {
            listener.onMode(eventType, mode);
        }
    }

    /**
     * Carries only the success flag, and processPacket calls it without holding ML.
     */
    public void notifyResetConfiguration(boolean success) {
        Log.v(TAG, "notifyResetConfiguration");

        for (Listener listener : mListeners) {
            listener.onConfigurationReset(success);
        }
    }

    // Event types: 0 = device event, 1/2 = set success/failure, 3/4 = get success/failure
    @Override
    public void processPacket(@NonNull Packet packet) {
        // Each case casts to the class matching the reported type, so the type and the packet
        // class must agree or the cast throws. Types not listed are ignored.
        switch (packet.getType()) {

            case HCPR_SetFanSpeedPacket: {
                synchronized (ML) {
                    HCPR_SetFanSpeedPacket p = (HCPR_SetFanSpeedPacket) packet;
                    // The cache changes only on success, so a failed reply leaves the earlier
                    // value in place.
                    boolean success = p.success();
                    if (success)
                        ML.fanSpeedPercent = p.getFanSpeedPercent();
                    notifyFanSpeedPercent(success ? 1 : 2, ML.fanSpeedPercent);
                }
                break;
            }

            case HCPR_GetFanSpeedPacket: {
                synchronized (ML) {
                    HCPR_GetFanSpeedPacket p = (HCPR_GetFanSpeedPacket) packet;
                    boolean success = p.success();
                    if (success)
                        ML.fanSpeedPercent = p.getFanSpeedPercent();
                    // Get replies use event types 3 and 4, and set replies use 1 and 2.
                    notifyFanSpeedPercent(success ? 3 : 4, ML.fanSpeedPercent);
                }
                break;
            }

            case HCPE_FanSpeedPacket: {
                synchronized (ML) {
                    HCPE_FanSpeedPacket p = (HCPE_FanSpeedPacket) packet;
                    // Device events carry no success flag and always overwrite the cache.
                    ML.fanSpeedPercent = p.getFanSpeedPercent();
                    notifyFanSpeedPercent(0, ML.fanSpeedPercent);
                }
                break;
            }

            case HCPR_SetModePacket: {
                synchronized (ML) {
                    HCPR_SetModePacket p = (HCPR_SetModePacket) packet;
                    boolean success = p.success();
                    if (success)
                        ML.mode = p.getMode();
                    notifyMode(success ? 1 : 2, ML.mode);
                }
                break;
            }

            case HCPR_GetModePacket: {
                synchronized (ML) {
                    HCPR_GetModePacket p = (HCPR_GetModePacket) packet;
                    boolean success = p.success();
                    if (success)
                        ML.mode = p.getMode();
                    notifyMode(success ? 3 : 4, ML.mode);
                }
                break;
            }

            case HCPE_ModePacket: {
                synchronized (ML) {
                    HCPE_ModePacket p = (HCPE_ModePacket) packet;
                    // As with fan speed events, a mode event always replaces the cached mode.
                    ML.mode = p.getMode();
                    notifyMode(0, ML.mode);
                }
                break;
            }

            case HCPR_GetConfigPacket: {
                synchronized (ML) {
                    HCPR_GetConfigPacket p = (HCPR_GetConfigPacket) packet;
                    boolean success = p.success();
                    if (success) {
                        // All six are written in one locked block, so no reader sees a partial
                        // update and the hrCeiling1 null check stays valid.
                        ML.hrCeiling1 = p.getHrCeiling1();
                        ML.hrCeiling2 = p.getHrCeiling2();
                        ML.hrCeiling3 = p.getHrCeiling3();
                        ML.hrCeiling4 = p.getHrCeiling4();
                        ML.fanSpeedMin = p.getFanSpeedMin();
                        ML.fanSpeedMax = p.getFanSpeedMax();
                    }
                    // On failure listeners get the prior configuration, all six null if none was
                    // ever received.
                    notifyConfiguration(success ? 3 : 4,
                            ML.fanSpeedMax, ML.fanSpeedMin, ML.hrCeiling1, ML.hrCeiling2, ML.hrCeiling3, ML.hrCeiling4);
                }
                break;
            }

            case HCPR_SetConfigPacket: {
                synchronized (ML) {
                    HCPR_SetConfigPacket p = (HCPR_SetConfigPacket) packet;
                    boolean success = p.success();
                    if (success) {
                        ML.hrCeiling1 = p.getHrCeiling1();
                        ML.hrCeiling2 = p.getHrCeiling2();
                        ML.hrCeiling3 = p.getHrCeiling3();
                        ML.hrCeiling4 = p.getHrCeiling4();
                        ML.fanSpeedMin = p.getFanSpeedMin();
                        ML.fanSpeedMax = p.getFanSpeedMax();
                    }
                    // A successful set reply stores the values the packet reports, not the ones
                    // passed to sendSetConfiguration.
                    notifyConfiguration(success ? 1 : 2,
                            ML.fanSpeedMax, ML.fanSpeedMin, ML.hrCeiling1, ML.hrCeiling2, ML.hrCeiling3, ML.hrCeiling4);
                }
                break;
            }

            // Reset changes no cached fields. The stored configuration stays as it was until a new
            // get or set response arrives.
            case HCPR_ResetConfigPacket: {
                // Needs no lock because no cached field is touched.
                HCPR_ResetConfigPacket p = (HCPR_ResetConfigPacket) packet;
                notifyResetConfiguration(p.success());
            }
            break;

            default:
                break;
        }
    }

    @Override
    public void removeListener(@NonNull Listener listener) {
        // Removing a listener that is not registered has no effect.
        mListeners.remove(listener);
    }

    @Override
    public boolean sendGetConfiguration() {
        Log.d(TAG, "sendGetConfiguration");
        byte data = HCPR_GetConfigPacket.encode();
        // True means only that the request was written; the configuration itself arrives later as
        // event 3 or 4.
        return executeWriteCommand(data, Packet.Type.HCPR_GetConfigPacket).success();
    }

    @Override
    public boolean sendGetFanSpeedPercent() {
        Log.d(TAG, "sendGetFanSpeedPercent");
        byte data = HCPR_GetFanSpeedPacket.encode();
        return executeWriteCommand(data, Packet.Type.HCPR_GetFanSpeedPacket).success();
    }

    @Override
    public boolean sendGetMode() {
        Log.d(TAG, "sendGetMode");
        byte data = HCPR_GetModePacket.encode();
        return executeWriteCommand(data, Packet.Type.HCPR_GetModePacket).success();
    }

    @Override
    public boolean sendResetConfiguration() {
        Log.d(TAG, "sendResetConfiguration");
        byte data = HCPR_ResetConfigPacket.encode();
        return executeWriteCommand(data, Packet.Type.HCPR_ResetConfigPacket).success();
    }

    @Override
    public boolean sendSetConfiguration(@Nullable Integer fanSpeedMax, @Nullable Integer fanSpeedMin, @Nullable Integer hrCeiling1,
                                        @Nullable Integer hrCeiling2, @Nullable Integer hrCeiling3, @Nullable Integer hrCeiling4) {
        Log.d(TAG, "sendSetConfiguration",
                "[" + hrCeiling1 + ", " + hrCeiling2 + ", " + hrCeiling3 + ", " + hrCeiling4 + ", "
                        + fanSpeedMin + ", " + fanSpeedMax + "]");

        // A null argument keeps the currently cached value, so one setting can change without
        // resending the others. The lock keeps the six fields from changing while they are merged.
        synchronized (ML) {
            // With no configuration cached yet, nothing can be merged. A configuration read is
            // requested instead and false is returned, so the caller must retry after
            // onConfiguration.
            if (ML.hrCeiling1 == null) {
                // The result of this request is ignored, so false is returned whether or not the
                // write succeeded.
                sendGetConfiguration();
                return false;
            }
            // Merge example: cached ceilings 120, 140, 160, 180, min 10, max 90; calling with only
            // hrCeiling3 = 150 encodes 120, 140, 150, 180, 10, 90.
            int hrCeiling1_ = hrCeiling1 != null ? hrCeiling1 : ML.hrCeiling1;
            // These asserts rest on the rule that the six fields are set together, and they run
            // only when assertions are enabled.
            assert (ML.hrCeiling2 != null);
            int hrCeiling2_ = hrCeiling2 != null ? hrCeiling2 : ML.hrCeiling2;
            assert (ML.hrCeiling3 != null);
            int hrCeiling3_ = hrCeiling3 != null ? hrCeiling3 : ML.hrCeiling3;
            assert (ML.hrCeiling4 != null);
            int hrCeiling4_ = hrCeiling4 != null ? hrCeiling4 : ML.hrCeiling4;
            assert (ML.fanSpeedMin != null);
            int fanSpeedMin_ = fanSpeedMin != null ? fanSpeedMin : ML.fanSpeedMin;
            assert (ML.fanSpeedMax != null);
            int fanSpeedMax_ = fanSpeedMax != null ? fanSpeedMax : ML.fanSpeedMax;
            // encode takes the four ceilings, then min, then max, which differs from this method's
            // max-first parameter order.
            byte[] data = HCPR_SetConfigPacket.encode(hrCeiling1_, hrCeiling2_, hrCeiling3_, hrCeiling4_, fanSpeedMin_, fanSpeedMax_);
            // The write runs while ML is held, so a processPacket update on another thread waits
            // until it returns. The cache itself changes only when a successful set reply arrives.
            return executeWriteCommand(data, Packet.Type.HCPR_SetConfigPacket).success();
        }
    }

    @Override
    public boolean sendSetFanSpeedPercent(double fanSpeedPercent) {
        Log.d(TAG, "sendSetFanSpeedPercent", fanSpeedPercent);
        // The cached fan speed stays as it was until a successful HCPR_SetFanSpeedPacket reply.
        byte[] data = HCPR_SetFanSpeedPacket.encode(fanSpeedPercent);
        return executeWriteCommand(data, Packet.Type.HCPR_SetFanSpeedPacket).success();
    }

    @Override
    public boolean sendSetMode(int mode) {
        Log.d(TAG, "sendSetMode", mode);
        // The cached mode stays as it was until a successful HCPR_SetModePacket reply.
        byte[] data = HCPR_SetModePacket.encode(mode);
        return executeWriteCommand(data, Packet.Type.HCPR_SetModePacket).success();
    }

    // **********************************************************************************************
    // ControlPointHelper
    // **********************************************************************************************

    @Override
    protected void clearListeners() {
        // Drops every listener but leaves the cached values in place.
        mListeners.clear();
    }

    @Override
    protected void onDeviceConnected() {
        // The superclass connect handling runs first, then the capability is registered.
        super.onDeviceConnected();
        registerCapability(Capability.CapabilityType.Headwind);
        // Fetch the configuration at connect so sendSetConfiguration has cached values to merge
        // with.
        sendGetConfiguration();
    }

}
