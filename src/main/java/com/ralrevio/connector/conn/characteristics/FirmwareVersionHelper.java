/*
 * Collects the device's firmware and hardware revisions from packets and starts a single firmware
 * check once both revisions and the product type are known. Either revision packet may arrive
 * first, and each one retries the check. The checker's callback stores the recommended version and
 * notifies listeners. All listener notifications here run directly on the calling thread, with no
 * handler post. checkFirmware is triggered only by revision packets, so setProductType has to be
 * called before the later of the two arrives; otherwise the check waits for a further revision
 * packet.
 */
package com.ralrevio.connector.conn.characteristics;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.log.Log;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.FirmwareVersion;
import com.ralrevio.connector.capabilities.SensorComponent;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.firmware.FirmwareChecker2;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.device.FirmwareRevisionPacket;
import com.ralrevio.connector.packets.device.HardwareRevisionPacket;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

public class FirmwareVersionHelper extends CharacteristicHelper implements FirmwareVersion {

    @NonNull
    private final static String TAG = "FirmwareVersionHelper";

    /**
     * The following members must be synchronized on ML.
     */
    private static class MustLock {
        /**
         * Non-null marks the check as started, so only one checker is ever created for this
         * helper.
         */
        @Nullable FirmwareChecker2 firmwareChecker;
        /**
         * Written only by the checker callback; null until an upgrade is reported.
         */
        @Nullable String recommendedVersion;
        /**
         * -1 means no hardware revision has been parsed yet, and checkFirmware waits while it
         * stays -1.
         */
        int hardwareVersion = -1;
        @Nullable String firmwareVersion = null;
        /**
         * Null until setProductType is called; while it is null, checkFirmware logs a warning and
         * returns.
         */
        ProductType productType;
    }

    @NonNull
    private final MustLock ML = new MustLock();

    @NonNull
    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<>();

    @NonNull
    private final Context mContext;

    public FirmwareVersionHelper(@NonNull Context context, @NonNull Observer observer) {
        super(observer);
        mContext = context;
    }

    //
    // FirmwareVersion - ALL
    //

    @Override
    public void addListener(@NonNull Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public String getFirmwareDescription(String version) {
        return null;
    }

    @Nullable
    @Override
    public String getFirmwareVersion(@NonNull SensorComponent sensorComponent) {
        return null;
    }

    @Override
    public String getFirmwareVersion() {
        synchronized (ML) {
            return ML.firmwareVersion;
        }
    }

    @NonNull
    @Override
    public Map<SensorComponent, String> getFirmwareVersions() {
        return new HashMap<>();
    }

    @Override
    public String getRecommendedFirmwareVersion() {
        synchronized (ML) {
            return ML.recommendedVersion;
        }
    }

    @Override
    public boolean isFirmwareUpgradeRequired() {
        synchronized (ML) {
            // True only when a check has started, a firmware version is known, and the checker
            // returns a non-null result for that version; before the check starts, this is false.
            return (ML.firmwareChecker != null) &&
                   (ML.firmwareVersion != null) &&
                   (ML.firmwareChecker.isFirmwareUpgradeRequired(ML.firmwareVersion) != null);
        }
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        switch (packet.getType()) {
            case FirmwareRevisionPacket:
                synchronized (ML) {
                    FirmwareRevisionPacket p = (FirmwareRevisionPacket) packet;
                    ML.firmwareVersion = p.getFirmwareRevisionName();

                    // Listeners are called synchronously on the packet thread while ML is held, so
                    // a slow listener delays other callers waiting on ML.
                    notifyFirmwareVersion(ML.firmwareVersion);
                    checkFirmware();
                }
                break;
            case HardwareRevisionPacket:
                synchronized (ML) {
                    HardwareRevisionPacket p = (HardwareRevisionPacket) packet;
                    String hardwareVersionStr = p.getHardwareRevision();
                    // A revision that is not a plain integer is logged and not stored. For
                    // example, "1.2" is skipped, but "3" stores 3.
                    try {
                        ML.hardwareVersion = Integer.parseInt(hardwareVersionStr);
                    } catch (NumberFormatException e) {
                        Log.w(TAG, "processPacket unparsable hardware revision", hardwareVersionStr);
                    }

                    // Also runs when parsing failed; the stored hardware version is then
                    // unchanged, so the check keeps waiting if it was still -1.
                    checkFirmware();
                }
                break;

            // Other packets should be passed to other packet handlers.
            default:
                break;
        }
    }

    @Override
    public void removeListener(@NonNull Listener listener) {
        mListeners.remove(listener);
    }

    public void setProductType(@NonNull ProductType productType) {
        Log.v(TAG, "setProductType", productType);
        synchronized (ML) {
            ML.productType = productType;
        }
    }

    // PRIVATE

    @Override
    protected void clearListeners() {
        mListeners.clear();
    }

    @Override
    protected void onDeviceConnected() {
        registerCapability(Capability.CapabilityType.FirmwareVersion);
    }

    private void checkFirmware() {
        synchronized (ML) {
            // Later revision packets don't re-run the check, even when the reported versions
            // change.
            if (ML.firmwareChecker != null) {
                return; // already checked
            }

            if (ML.firmwareVersion == null) {
                Log.v(TAG, "checkFirmware waiting on firmwareVersion");
                return; // waiting on firmwareVersion
            }

            if (ML.hardwareVersion == -1) {
                Log.v(TAG, "checkFirmware waiting on hardwareVersion");
                return; // waiting on hardwareVersion
            }

            if (ML.productType == null) {
                Log.w(TAG, "checkFirmware forgot to set productType");
                return;
            }

            Log.v(TAG, "checkFirmware", ML.productType, "fw=" + ML.firmwareVersion, "hw=" + ML.hardwareVersion);

            Log.v(TAG, ">> FirmwareChecker2 checkFirmwareUsingDeviceInfo in checkFirmware");
            ML.firmwareChecker = new FirmwareChecker2(mContext, ML.productType) {
                @Override
                protected void onFirmwareUpdateRequired(String currentVersion, String recommendedVersion) {
                    Log.v(TAG, "<< FirmwareChecker2 onFirmwareUpdateRequired in checkFirmware", currentVersion, recommendedVersion);
                    // These checks run only when JVM assertions are enabled.
                    assert (currentVersion != null);
                    assert (recommendedVersion != null);
                    // Only the stored value is guarded; listeners are notified after ML is
                    // released.
                    synchronized (ML) {
                        ML.recommendedVersion = recommendedVersion;
                    }
                    notifyFirmwareUpgradeRequired(currentVersion, recommendedVersion);
                }
            };
            // Called while holding ML. Java monitors are reentrant, so the callback can take ML
            // again if it runs on this same thread.
            ML.firmwareChecker.checkFirmwareUsingDeviceInfo(ML.firmwareVersion, ML.hardwareVersion);
        }
    }

    private void notifyFirmwareUpgradeRequired(@NonNull final String currentVersion,
                                               @NonNull final String recommendedVersion) {
        Log.v(TAG, "notifyFirmwareUpgradeRequired", currentVersion, recommendedVersion);
        if (mListeners.isEmpty()) {
            return;
        }
        // Listeners run directly on the caller's thread, in set order.
        for (Listener listener : mListeners) {
            listener.onFirmwareUpgradeRequired(currentVersion, recommendedVersion);
        }
    }

    private void notifyFirmwareVersion(@NonNull final String version) {
        Log.v(TAG, "notifyFirmwareVersion", version);
        if (mListeners.isEmpty()) {
            return;
        }
        for (Listener listener : mListeners) {
            listener.onFirmwareVersion(version);
        }
    }

}
