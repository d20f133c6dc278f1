/*
 * Implements the trainer configuration capability on top of a control point. Each send method
 * encodes a request, queues a write and reports only whether that write was queued. The device's
 * replies come back later through processPacket. It caches device info, feature flags and the
 * brake factor in the ML holder and tells listeners about feature replies. The getters read that
 * cache, so they return null or 0 until a matching successful reply has arrived. onDeviceConnected
 * registers the capability only when Features.isEnabled(20) is true and the product type reports
 * isKickr.
 */
package com.ralrevio.connector.conn.characteristics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.BikeTrainer;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.KickrCfg;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.BTLEQueueResult;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_ReadBrakeStrengthFactorPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_ReadDeviceInfoPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_ReadTrainerFeatureEnabledPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_SetBrakeStrengthFactorPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_SetTrainerFeatureEnabledPacket;
import com.ralrevio.connector.packets.firmware.response.FCPR_SelfTestCommandPacket;
import com.ralrevio.connector.util.Features;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

public class KickrCfgHelper extends ControlPointHelper implements KickrCfg {

    /**
     * Used only by sendGetDeviceInfo, which passes it to the device info request encoder.
     */
    private static final int WCPMCP_CALIBRATION_PASSCODE = 64748;

    @NonNull
    private final static Logger L = new Logger("KickrCfgHelper");

    /**
     * Its monitor guards the cached reply state that the getters read and processPacket writes.
     */
    @NonNull
    private final MustLock ML = new MustLock();

    /**
     * A copy-on-write set lets listeners be added or removed while a notify loop is running,
     * without a ConcurrentModificationException; adding the same listener twice has no effect.
     */
    @NonNull
    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<>();

    public KickrCfgHelper(@NonNull Observer observer, @NonNull BTLECharacteristic.Type characteristic) {
        super(observer, characteristic);
    }

    @Override
    public void addListener(@NonNull Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public double getBrakeStrengthFactor() {
        synchronized (ML) {
            // Stays 0 until a successful brake factor read reply is processed.
            return ML.lastBrakeFactorReceived;
        }
    }

    @Nullable
    @Override
    public BikeTrainer.DeviceInfo getDeviceInfo() {
        synchronized (ML) {
            return ML.deviceInfo;
        }
    }

    @Nullable
    @Override
    public Boolean isKickrFeatureEnabled(@NonNull KickrFeature kickrFeature) {
        synchronized (ML) {
            // Returns null for a feature with no read or set reply so far, which keeps "unknown"
            // apart from false.
            return ML.kickrFeatures.get(kickrFeature);
        }
    }

    @Override
    public void processPacket(@NonNull Packet basePacket) {
        // Only the packet types below change state; any other type falls to default and is
        // ignored.
        switch (basePacket.getType()) {
            case CPMCPWR_ReadDeviceInfoPacket: {
                final CPMCPWR_ReadDeviceInfoPacket p = (CPMCPWR_ReadDeviceInfoPacket) basePacket;
                // A failed reply leaves any earlier device info in place.
                if (p.success()) {
                    ML.deviceInfo = p;
                }
                break;
            }

            case CPMCPWR_SetTrainerFeatureEnabledPacket: {
                final CPMCPWR_SetTrainerFeatureEnabledPacket p = (CPMCPWR_SetTrainerFeatureEnabledPacket) basePacket;
                final KickrFeature kickrFeature = p.getKickrFeature();
                final boolean enabled = p.isEnabled();
                synchronized (ML) {
                    // Listeners run while ML is held. Getters called from a listener on the same
                    // thread re-enter the monitor, but getters on other threads wait until every
                    // listener has returned.
                    ML.kickrFeatures.put(kickrFeature, enabled);
                    notifySetKickrFeatureRsp(p.success(), kickrFeature, enabled);
                }
                break;
            }

            case CPMCPWR_ReadTrainerFeatureEnabledPacket: {
                final CPMCPWR_ReadTrainerFeatureEnabledPacket p = (CPMCPWR_ReadTrainerFeatureEnabledPacket) basePacket;
                final KickrFeature kickrFeature = p.getKickrFeature();
                final boolean enabled = p.isEnabled();
                synchronized (ML) {
                    ML.kickrFeatures.put(kickrFeature, enabled);
                    notifyGetKickrFeatureRsp(p.success(), kickrFeature, enabled);
                }
                break;
            }

            case CPMCPWR_ReadBrakeStrengthFactorPacket: {
                final CPMCPWR_ReadBrakeStrengthFactorPacket p = (CPMCPWR_ReadBrakeStrengthFactorPacket) basePacket;
                synchronized (ML) {
                    // A failed read leaves the last good factor unchanged, so the getter never
                    // reports a value from a failed reply.
                    if (p.success()) {
                        ML.lastBrakeFactorReceived = p.getReportedBrakeStrengthFactor();
                    }
                }
                break;
            }

            case FCPR_SelfTestCommandPacket: {
                // This reply answers sendAssignDeviceInfo and is only logged; no cached state or
                // listener sees it.
                final boolean b = ((FCPR_SelfTestCommandPacket) basePacket).successfull();
                L.i("processPacket: FCPR_SelfTestCommandPacket: " +  (b ? "success" : "failure"));
                break;
            }

            default:
                break;
        }
    }

    @Override
    public void removeListener(@NonNull Listener listener) {
        mListeners.remove(listener);
    }

    @Override
    public boolean sendAssignDeviceInfo(long serial, long deviceID) {
        L.i("sendAssignDeviceInfo", deviceID, serial);

        final byte[] data = FCPR_SelfTestCommandPacket.encodeRequest(serial, deviceID);

        // Targets the firmware control point rather than this helper's own characteristic, and
        // expects a self-test reply type.
        BTLEQueueResult result = executeWriteCommand(BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT, data, Packet.Type.FCPR_SelfTestCommandPacket);

        // The device's answer is handled separately, in processPacket.
        return result.success();
    }

    @Override
    public boolean sendGetBrakeStrengthFactor() {
        L.i("sendGetBrakeStrengthFactor");

        final byte data = CPMCPWR_ReadBrakeStrengthFactorPacket.encodeRequest();

        // Uses the single-byte overload, because this request encodes to one byte.
        BTLEQueueResult result = executeWriteCommand(data, Packet.Type.CPMCPWR_ReadBrakeStrengthFactorPacket);

        return result.success();
    }

    @Override
    public void sendGetDeviceInfo() {
        L.i("sendGetDeviceInfo");

        final byte[] data = CPMCPWR_ReadDeviceInfoPacket.encodeRequest(WCPMCP_CALIBRATION_PASSCODE);

        executeWriteCommand(data, Packet.Type.CPMCPWR_ReadDeviceInfoPacket);
    }

    @Override
    public boolean sendGetKickrFeatureEnabled(@NonNull KickrFeature kickrFeature) {
        L.i("sendReadTrainerFeatureEnabled");

        final byte[] req = CPMCPWR_ReadTrainerFeatureEnabledPacket.encodeRequest(kickrFeature);

        BTLEQueueResult result = executeWriteCommand(req, Packet.Type.CPMCPWR_ReadTrainerFeatureEnabledPacket);

        return result.success();
    }

    @Override
    public boolean sendRebootRequest() {
        L.i("sendRebootRequest");

        // Reboot opcode on the firmware control point
        final byte data = 8;

        // No case in processPacket handles FCP_RebootPacket, so any such reply falls to the
        // default branch.
        BTLEQueueResult result = executeWriteCommand(BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT, data, Packet.Type.FCP_RebootPacket);

        return result.success();
    }

    @Override
    public boolean sendSetBrakeStrengthFactor(double brakeFactor) {
        L.i("sendSetBrakeStrengthFactor");

        // The factor reaches the cache only after a later read reply; setting it does not update
        // lastBrakeFactorReceived.
        final byte[] data = CPMCPWR_SetBrakeStrengthFactorPacket.encodeReq(brakeFactor);

        BTLEQueueResult result = executeWriteCommand(data, Packet.Type.CPMCPWR_SetBrakeStrengthFactorPacket);

        return result.success();
    }

    @Override
    public boolean sendSetKickrFeatureEnabled(@NonNull KickrFeature kickrFeature, boolean enabled) {
        L.i("sendSetTrainerFeatureEnabled");

        final byte[] req = CPMCPWR_SetTrainerFeatureEnabledPacket.encodeRequest(kickrFeature, enabled);

        // The cached flag and the listener call come from the matching reply in processPacket, not
        // from this request.
        BTLEQueueResult result = executeWriteCommand(req, Packet.Type.CPMCPWR_SetTrainerFeatureEnabledPacket);

        return result.success();
    }

    @Override
    protected void clearListeners() {
        L.i("clearListeners");
        // Listeners added after this call are still notified; the set is simply emptied.
        mListeners.clear();
    }

    @Override
    protected void onDeviceConnected() {
        // Runs the base connection handling before any capability is registered here.
        super.onDeviceConnected();

        if (Features.isEnabled(20)) {
            ProductType productType = getObserver().getProductType();
            // Guards against registering the capability for a product whose type is not a kickr;
            // that case is only logged as a warning.
            if (productType.isKickr()) {
                registerCapability(Capability.CapabilityType.KickrCfg);
            } else {
                L.w("onDeviceConnected", productType, "not a kickr");
            }
        } else {
            L.i("onDeviceConnected feature not enabled");
        }
    }

    /**
     * Each listener gets the device's success flag along with the feature and its value, so it can
     * tell a rejected read from a disabled feature.
     */
    private void notifyGetKickrFeatureRsp(boolean success, @NonNull KickrFeature kickrFeature, boolean enabled) {
        L.i("notifyGetKickrFeatureRsp", kickrFeature, enabled);

        for (Listener listener : mListeners) {
            listener.onGetKickrFeatureRsp(success, kickrFeature, enabled);
        }
    }

    /**
     * Runs from processPacket with ML held, so listeners should not block for long.
     */
    private void notifySetKickrFeatureRsp(boolean success, @NonNull KickrFeature kickrFeature, boolean enabled) {
        L.i("notifySetKickrFeatureRsp", kickrFeature, enabled);

        for (Listener listener : mListeners) {
            listener.onSetKickrFeatureRsp(success, kickrFeature, enabled);
        }
    }

    /**
     * Inner holder whose instance doubles as the lock. Fields here are meant to be read and
     * written inside synchronized (ML).
     */
    private class MustLock {
        @NonNull
        final Map<KickrFeature, Boolean> kickrFeatures = new HashMap<>();
        /**
         * 0 is the value reported before any brake factor reply.
         */
        double lastBrakeFactorReceived = 0;
        @Nullable
        BikeTrainer.DeviceInfo deviceInfo;
    }

}
